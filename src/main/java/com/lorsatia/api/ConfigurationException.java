package com.lorsatia.api;

/**
 * Unchecked: the library is not configured so that it can work.
 */
public class ConfigurationException extends ApiException {

  /**
   * The only form takes a message together with the cause.
   */
  public ConfigurationException(String message, Throwable cause) { super(message, cause); }
}
