/*
 * Joins location and detail with one space into a ProcessingException with code 8 and CATEGORY_D.
 */
package com.lorsatia.api;

public class  FactoryStateException  extends  ProcessingException  {
  
  private static final int code = 8;
  public FactoryStateException (String location, String detail) {
          super(location + " " + detail,  code,  ErrorCategory.CATEGORY_D);
  }
  
}
