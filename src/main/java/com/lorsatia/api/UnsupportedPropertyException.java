/*
 * Keeps the property name as the message along with its cause; code 11, category INPUT.
 */
package com.lorsatia.api;

public class  UnsupportedPropertyException  extends  ProcessingException  {
  
  private static final int code = 11;
  public UnsupportedPropertyException (String name, Throwable cause) {
          super(name, cause, code,  ErrorCategory.INPUT);
  }
  
}
