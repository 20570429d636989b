/*
 * Wraps a caller's message unchanged, with code 9 in category D.
 */
package com.lorsatia.api;

public class  PlainException  extends  ProcessingException  {
  
  private static final int code = 9;
  public PlainException (String msg) {
          super(msg,  code,  ErrorCategory.CATEGORY_D);
  }
  
}
