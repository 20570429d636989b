/*
 * Raises a ProcessingException whose message is the timestamp via String.valueOf, "null" when
 * absent; code 5, CATEGORY_D.
 */
package com.lorsatia.api;

import java.util.Date;

public class  FactoryLoadException  extends  ProcessingException  {
  
  private static final int code = 5;
  public FactoryLoadException (Date timestamp) {
          super(String.valueOf(timestamp),  code,  ErrorCategory.CATEGORY_D);
  }
  
}
