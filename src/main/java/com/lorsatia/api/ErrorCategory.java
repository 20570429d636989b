/*
 * Type-safe enumeration: the private constructor means only the five constants below exist, so
 * identity comparison works, each holding a number (0, 2, 4, 6, 9) read through getValue.
 */
package com.lorsatia.api;

/** Category of a {@link ProcessingException}. */
public final class ErrorCategory {

 private int value;

 private ErrorCategory(int val) {
   value = val;
 }

 public int getValue() {
   return value;
 }

 public static final ErrorCategory DEFAULT = new ErrorCategory(0);
 public static final ErrorCategory CATEGORY_B = new ErrorCategory(2);
 public static final ErrorCategory CATEGORY_D = new ErrorCategory(4);
 public static final ErrorCategory CATEGORY_F = new ErrorCategory(6);
 public static final ErrorCategory INPUT = new ErrorCategory(9);
}
