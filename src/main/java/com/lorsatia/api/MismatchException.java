/*
 * Joins the two values and then the two names, in that order and separated by single spaces, into
 * a ProcessingException with code 46, CATEGORY_F.
 */
package com.lorsatia.api;

public class  MismatchException  extends  ProcessingException  {
  
  private static final int code = 46;
  public MismatchException (String firstValue, String secondValue, String firstName, String secondName) {
          super(firstValue + " " + secondValue + " " + firstName + " " + secondName,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
