/*
 * Attaches a name to a ProcessingException2 through three constructor forms. The field is public,
 * so callers can also read or change it directly.
 */
package com.lorsatia.dxp;

public class KeyedException extends ProcessingException2 {

  public KeyedException(String string, Throwable cause, String name) {
    super(string, cause);
    this.name = name;
  }

  public KeyedException(String string, String name) {
    super(string);
    this.name = name;
  }

  public KeyedException(Throwable cause, String name) {
    super(cause);
    this.name = name;
  }

  public String name;

  public String getName() {
    return name;
  }

}
