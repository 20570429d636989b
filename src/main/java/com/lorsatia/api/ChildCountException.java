/*
 * Processing error with code 345 in CATEGORY_F; its message is the given path alone.
 */
package com.lorsatia.api;

public class  ChildCountException  extends  ProcessingException  {
  
  private static final int code = 345;
  public ChildCountException (String path) {
          super(path,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
