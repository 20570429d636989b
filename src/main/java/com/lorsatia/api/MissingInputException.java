/*
 * Builds a ProcessingException whose message is the description, with code 47 and CATEGORY_F.
 */
package com.lorsatia.api;

public class  MissingInputException  extends  ProcessingException  {
  
  private static final int code = 47;
  public MissingInputException (String description) {
          super(description,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
