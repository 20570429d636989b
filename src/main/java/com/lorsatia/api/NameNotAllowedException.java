/*
 * Builds a ProcessingException whose message is the path; code 64, CATEGORY_F.
 */
package com.lorsatia.api;

public class  NameNotAllowedException  extends  ProcessingException  {
  
  private static final int code = 64;
  public NameNotAllowedException (String path) {
          super(path,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
