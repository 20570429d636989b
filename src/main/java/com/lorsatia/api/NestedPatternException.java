/*
 * Builds a ProcessingException whose message is the path; code 68, CATEGORY_F.
 */
package com.lorsatia.api;

public class  NestedPatternException  extends  ProcessingException  {
  
  private static final int code = 68;
  public NestedPatternException (String path) {
          super(path,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
