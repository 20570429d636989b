/*
 * Builds a ProcessingException whose message is the description, with code 48 and CATEGORY_F.
 */
package com.lorsatia.api;

public class  MissingOutputException  extends  ProcessingException  {
  
  private static final int code = 48;
  public MissingOutputException (String description) {
          super(description,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
