/*
 * Joins the processor count and the level with one space into a CATEGORY_D ProcessingException,
 * code 3.
 */
package com.lorsatia.api;

public class  FactoryInitException  extends  ProcessingException  {
  
  private static final int code = 3;
  public FactoryInitException (int processors, int level) {
          super(processors + " " + level,  code,  ErrorCategory.CATEGORY_D);
  }
  
}
