package com.lorsatia.api;

/**
 * A comparator could not be created by its factory.
 */
public class ComparatorCreationException extends BaseException {

  /**
   * It is checked, so callers of newComparator must handle it.
   */
  public ComparatorCreationException(String message) { super(message); }

  public ComparatorCreationException(String message, Throwable cause) { super(message, cause); }
}
