/*
 * Builds a ProcessingException whose message is the path; code 63, CATEGORY_F.
 */
package com.lorsatia.api;

public class  UnexpectedTextException  extends  ProcessingException  {
  
  private static final int code = 63;
  public UnexpectedTextException (String path) {
          super(path,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
