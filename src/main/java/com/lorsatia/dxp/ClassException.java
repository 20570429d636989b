/*
 * A processing exception that wraps a message and a cause together with an associated Class. The
 * code stays zero unless the four-argument constructor sets it.
 */
package com.lorsatia.dxp;

public class ClassException extends ProcessingException2 {
  private Class type;
  private int code;

  public Class getType() {
    return type;
  }

  public int getCode() {
    return code;
  }

  public ClassException(String msg, Throwable cause, Class clazz) {
    super(msg,cause);
    type=clazz;
  }
  
  public ClassException(final String message, final Throwable cause, final Class clazz, final int code_val) {
	  super(message,cause);
	    type=clazz;
	    code = code_val;
  }
}
