package com.lorsatia.api;

/**
 * Receives the problems found while comparing. A listener may throw the exception
 * it is given, or another, to stop the comparison.
 */
public interface ErrorListener2 {

  /**
   * The three rise in severity, and each may end the comparison by throwing.
   */
  void warning(ProcessingException exception) throws ProcessingException;

  void error(ProcessingException exception) throws ProcessingException;

  void fatalError(ProcessingException exception) throws ProcessingException;
}
