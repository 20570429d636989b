/*
 * Checked exception for diff failures, with or without a message.
 */
package com.lorsatia.compare;

public class DiffException extends Exception {
  public DiffException() {
    super();
  }

  public DiffException(String text){
    super(text);
  }
}
