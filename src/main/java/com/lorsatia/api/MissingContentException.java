/*
 * Prints the flag as true or false, then a space and the path; code 61, CATEGORY_F.
 */
package com.lorsatia.api;

public class  MissingContentException  extends  ProcessingException  {
  
  private static final int code = 61;
  public MissingContentException (boolean mixed, String path) {
          super(mixed + " " + path,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
