/*
 * Carries the class whose loading failed along with the message and cause, which getErrorClass
 * reads back.
 */
package com.lorsatia.dxp;

public class ClassLoadException extends ProcessingException2 {

  public ClassLoadException(String string, Throwable cause, Class errorClass) {
    super(string, cause);
    this.errorClass = errorClass;
  }

  private Class errorClass;
  
  public Class getErrorClass() {
    return errorClass;
  }

}
