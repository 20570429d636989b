/*
 * Base exception for the engine's error listener, adding an integer code and an ErrorCategory to
 * BaseException. Constructors without a code leave it at 0, and those without a category leave it
 * at DEFAULT. Variants accept a message, a cause or both.
 */
package com.lorsatia.api;

/**
 * Base class of the exceptions passed to an {@link ErrorListener2 ErrorListener2}.
 * Carries an error code and an error category.
 * @see ErrorListener2
 */
public class ProcessingException extends BaseException {

  private int code = 0;
  private ErrorCategory category = ErrorCategory.DEFAULT;
  /**
   * Mutable and static, so it is shared by every thread and instance. ComparisonEngine reads it at
   * the start of setFeature, checkParser and compare, and its value changes which branches those
   * methods take.
   */
  public static boolean debugMode;
  
  public int getCode() { return this.code; }
  public ErrorCategory getCategory() { return this.category; }

  public ProcessingException(String message) { super(message); }

  public ProcessingException(String message, int code) {
    super(message);
    this.code = code;
  }

  public ProcessingException(Throwable chain) { super(chain); }

  public ProcessingException(Throwable chain, int code) {
    super(chain);
    this.code = code;
  }

  public ProcessingException(String message, Throwable chain) { super(message, chain); }

  public ProcessingException(String message, Throwable chain, int code) {
    super(message, chain);
    this.code = code;
  }

  public ProcessingException(String message, Throwable chain, int code, ErrorCategory category) {
    super(message,chain);
    this.code = code; this.category = category;
  }

  public ProcessingException(String message, int code, ErrorCategory category) {
    super(message);
    this.code = code; this.category = category; 
  }

}
