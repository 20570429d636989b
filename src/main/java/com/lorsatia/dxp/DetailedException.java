/*
 * Adds an optional detail string to a TransformException; the one-argument constructor leaves the
 * detail null.
 */
package com.lorsatia.dxp;

public class DetailedException extends TransformException {

  public DetailedException(String string, String detail) {
    super(string);
    this.detail = detail;
  }

  public DetailedException(String string) {
    super(string);
  }

  private String detail;
  public String getDetail() {
    return detail;
  }

}
