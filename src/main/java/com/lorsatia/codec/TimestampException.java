/*
 * A codec exception that records a Date, with a fixed message built once from a PackedText when
 * the class loads.
 */
package com.lorsatia.codec;

import java.util.Date;

public class TimestampException extends CodecException {
   private static final String DEFAULT_MESSAGE = new PackedText(new long[]{}).toString();
   private Date timestamp;
   public TimestampException(Date timestamp) {
      super(DEFAULT_MESSAGE);
      this.timestamp = timestamp;
   }

   public Date getTimestamp(){ return timestamp; }
}
