/*
 * Carries a string value along with the message and optional cause; both constructors set it, and
 * getValue returns it.
 */
package com.lorsatia.dxp;

public class ValuedException extends ProcessingException2 {

  public ValuedException(String string, Throwable cause, String value) {
    super(string, cause);
    this.value = value;
  }

  public ValuedException(String string, String value) {
    super(string);
    this.value = value;
  }

  private String value;
  public String getValue() {
    return this.value;
  }

}
