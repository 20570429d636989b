package com.lorsatia.api;

/** Level of a comparison problem; its value is used as the error code */
public final class Severity {
 
 private int value;
 
 private Severity(int val) {
   value = val;
 }
 
 public int getValue() {
   return value;
 }

 public static final Severity LOW = new Severity(100);
 public static final Severity MEDIUM = new Severity(101);
 public static final Severity HIGH = new Severity(102);
}
