/*
 * Raises a ProcessingException whose message is the timestamp's String.valueOf text, so "null"
 * when absent; code 6, CATEGORY_D.
 */
package com.lorsatia.api;

import java.util.Date;

public class  FactoryCreationException  extends  ProcessingException  {
  
  private static final int code = 6;
  public FactoryCreationException (Date timestamp) {
          super(String.valueOf(timestamp),  code,  ErrorCategory.CATEGORY_D);
  }
  
}
