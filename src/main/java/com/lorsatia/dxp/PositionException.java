/*
 * Records the system id and line number of the failing input together with the message and cause.
 */
package com.lorsatia.dxp;

public class PositionException extends ProcessingException2 {

  public PositionException(String string, Throwable cause, String systemId, int lineNumber) {
    super(string, cause);
    this.systemId = systemId;
    this.lineNumber = lineNumber;
  }

  public PositionException(String string, Throwable cause, String systemId) {
    super(string, cause);
    this.systemId = systemId;
  }

  private String systemId;

  public String getSystemId() {
    return systemId;
  }

  private int lineNumber;

  public int getLineNumber() {
    return lineNumber;
  }

}
