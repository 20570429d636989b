/*
 * Joins suffix and message with one space into a ProcessingException with code 2 and CATEGORY_D.
 */
package com.lorsatia.api;

public class  FactoryParseException  extends  ProcessingException  {
  
  private static final int code = 2;
  public FactoryParseException (String suffix, String message) {
          super(suffix + " " + message,  code,  ErrorCategory.CATEGORY_D);
  }
  
}
