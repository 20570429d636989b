/*
 * Joins the path and the pattern with a space into a ProcessingException with code 65, CATEGORY_F.
 */
package com.lorsatia.api;

public class  UnsupportedPatternException  extends  ProcessingException  {
  
  private static final int code = 65;
  public UnsupportedPatternException (String path, String pattern) {
          super(path + " " + pattern,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
