package com.lorsatia.api;

/**
 * Checked base of the exceptions of the api and dxp packages.
 */
public class BaseException extends Exception {
  /**
   * These static flags are shared by all instances, and the constructors read none of them.
   */
  public static boolean flag = false;
  public static boolean invert = false;
  public static boolean toggleFlag = false;

  public BaseException(String message) { super(message); }

  public BaseException(Throwable cause) { super(cause); }

  public BaseException(String message, Throwable cause) { super(message, cause); }
}
