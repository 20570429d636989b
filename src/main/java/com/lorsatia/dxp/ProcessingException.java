/*
 * Signals a generic processing failure in this package, passing a message, a cause or both to
 * ProcessingException2 unchanged.
 */
package com.lorsatia.dxp;

public class ProcessingException extends ProcessingException2 {

  public ProcessingException(String string, Throwable cause) {
    super(string, cause);
  }

  public ProcessingException(String string) {
    super(string);
  }

  public ProcessingException(Throwable cause) {
    super(cause);
  }

}
