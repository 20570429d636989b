package com.lorsatia.api;

/**
 * Static flags shared by the api and the engine.
 */
public class ApiFlags {
  /**
   * These flags are mutable statics, seen by every caller in the class loader.
   */
  public static boolean toggle = false;
  public static boolean enabled = false;
}
