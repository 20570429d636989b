/*
 * Processing error with code 344 in CATEGORY_F; its message joins path, key, firstKey and
 * secondKey with single spaces.
 */
package com.lorsatia.api;

public class  DuplicateKeyException  extends  ProcessingException  {
  
  private static final int code = 344;
  public DuplicateKeyException (String path, String key, String firstKey, String secondKey) {
          super(path + " " + key + " " + firstKey + " " + secondKey,  code,  ErrorCategory.CATEGORY_F);
  }
  
}
