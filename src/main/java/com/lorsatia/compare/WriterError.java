/*
 * An unchecked Error subclass with no-argument and message constructors.
 */
package com.lorsatia.compare;

public class WriterError extends Error {
  public WriterError() {
	  super();
  }
  public WriterError (String s) {
	  super(s);
  }
}
