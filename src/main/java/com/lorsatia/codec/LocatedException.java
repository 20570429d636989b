/*
 * A checked exception outside the CodecException hierarchy. It either carries a plain message or,
 * through the two-string constructor, a shared fixed message plus a location and a detail.
 */
package com.lorsatia.codec;

public class LocatedException extends Exception {
   private String location, detail;
   public static final String DEFAULT_MESSAGE = new PackedText(new long[]{}).toString();
   

   /**
    * Leaves location and detail null.
    */
   public LocatedException(String msg) { super(msg); }
   public LocatedException(String loc, String det){ 
      super(DEFAULT_MESSAGE);
      location=loc; 
      detail=det; 
   }

	public String getLocation() {
		return location;
	}

	public String getDetail() {
		return detail;
	}
}
