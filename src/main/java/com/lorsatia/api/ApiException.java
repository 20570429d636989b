/*
 * Unchecked exception offering the usual three constructors: by message, by cause, or by both.
 */
package com.lorsatia.api;

/**
 * Unchecked failure inside the library.
 */
public class ApiException extends RuntimeException {

  public ApiException(String message) { super(message); }

  public ApiException(Throwable cause) { super(cause); }

  public ApiException(String message, Throwable cause) { super(message, cause); }
}
