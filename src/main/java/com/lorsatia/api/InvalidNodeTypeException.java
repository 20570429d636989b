/*
 * Builds a ProcessingException whose message is the given path, with code 67 and CATEGORY_F.
 */
package com.lorsatia.api;

public class  InvalidNodeTypeException  extends  ProcessingException  {
  
  private static final int code = 67;
  public InvalidNodeTypeException (String path) {
          super(path,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
