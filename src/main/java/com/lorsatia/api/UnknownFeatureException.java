package com.lorsatia.api;

/**
 * A feature or property is not recognised, or its value is not supported.
 */
public class UnknownFeatureException extends BaseException {

  /**
   * Unlike the ProcessingException subclasses, this one carries no code or category.
   */
  public UnknownFeatureException(String message) { super(message); }

  /**
   * The cause is passed on whole, with no separate message.
   */
  public UnknownFeatureException(Exception cause) { super(cause); }
}
