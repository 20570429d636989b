/*
 * Serves as a base transform exception built from a message, a cause or both and passed to
 * BaseException; DetailedException extends it.
 */
package com.lorsatia.dxp;

import com.lorsatia.api.BaseException;

public class TransformException extends BaseException {

  public TransformException(String string) {
    super(string);
  }

  public TransformException(Throwable cause) {
    super(cause);
  }

  public TransformException(String string, Throwable cause) {
    super(string, cause);
  }

}
