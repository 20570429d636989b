/*
 * Signals a configuration failure, passing a message, a cause or both straight to
 * ProcessingException2 with no added state.
 */
package com.lorsatia.dxp;

public class ConfigurationException extends ProcessingException2 {

  public ConfigurationException(String string, Throwable cause) {
    super(string, cause);
  }

  public ConfigurationException(String string) {
    super(string);
  }

  public ConfigurationException(Throwable cause) {
    super(cause);
  }

}
