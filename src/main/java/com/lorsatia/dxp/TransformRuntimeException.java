/*
 * Reports a transform failure through com.lorsatia.api.ApiException rather than BaseException,
 * forwarding a message, a cause or both unchanged.
 */
package com.lorsatia.dxp;

public class TransformRuntimeException extends com.lorsatia.api.ApiException {

  public TransformRuntimeException(String string) {
    super(string);
  }

  public TransformRuntimeException(Throwable cause) {
    super(cause);
  }

  public TransformRuntimeException(String string, Throwable cause) {
    super(string, cause);
  }

}
