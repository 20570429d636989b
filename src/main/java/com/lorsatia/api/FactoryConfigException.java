/*
 * Builds a ProcessingException whose message is the product name, with code 1 and CATEGORY_D.
 */
package com.lorsatia.api;

public class  FactoryConfigException  extends  ProcessingException  {
  
  private static final int code = 1;
  public FactoryConfigException (String productName) {
          super(productName,  code,  ErrorCategory.CATEGORY_D);
  }
  
}
