/*
 * Builds a ProcessingException whose message is the given path, with code 69 and CATEGORY_F.
 */
package com.lorsatia.api;

public class  InvalidOperandsException  extends  ProcessingException  {
  
  private static final int code = 69;
  public InvalidOperandsException (String path) {
          super(path,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
