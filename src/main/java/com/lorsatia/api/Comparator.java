package com.lorsatia.api;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Compares two XML sources; created by a {@link ComparatorFactory}.
 */
public interface Comparator {

  /**
   * Problems found while comparing go to this listener, which may stop the comparison by throwing.
   */
  void setErrorHandler(ErrorListener2 errorHandler);

  /**
   * A name that is not known throws UnknownFeatureException.
   */
  void setFeature(String name, boolean value) throws UnknownFeatureException;

  boolean getFeature(String name) throws UnknownFeatureException;

  void setProperty(String name, Object value) throws UnknownFeatureException;

  Object getProperty(String name) throws UnknownFeatureException;

  /** Writes the differences of the two sources to the result. */
  void transform(Source sourceA, Source sourceB, Result result) throws ProcessingException;

  /** Tells whether the two sources are equal. */
  boolean compare(Source sourceA, Source sourceB) throws ProcessingException;
}
