/*
 * Wraps the cause, using its toString as the message and keeping it as the cause; code 4,
 * CATEGORY_D.
 */
package com.lorsatia.api;

public class  SecurityFailureException  extends  ProcessingException  {
  
  private static final int code = 4;
  public SecurityFailureException (Throwable cause) {
          super(cause.toString(), cause, code,  ErrorCategory.CATEGORY_D);
  }
  
}
