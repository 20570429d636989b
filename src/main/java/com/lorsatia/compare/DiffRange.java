/*
 * Holds a matched run as a start position in each of two sequences plus a length for each; every
 * field starts at zero, and only package code can set or read them.
 */
package com.lorsatia.compare;

public class DiffRange {
  
  private int startA;
  private int startB;
  private int lengthA;
  private int lengthB;
  
  public DiffRange() {
    startA = 0;
    startB = 0;
    lengthA = 0;
    lengthB = 0;
  }
  
  void setStartA(int startA) {
    this.startA = startA;
  }
  
  void setStartB(int startB) {
    this.startB = startB;
  }
  
  void setLengthA(int lengthA) {
    this.lengthA = lengthA;
  }
  
  void setLengthB(int lengthB) {
    this.lengthB = lengthB;
  }
  
   /**
    * MyersDiffAlgorithm fills only lengthB, so lengthA keeps the zero set by the constructor.
    */
   int getStartA() {
    return startA;
  }
   
   int getStartB() {
    return startB;
  }
   
   int getLengthA() {
    return lengthA;
  }
   
   int getLengthB() {
    return lengthB;
  }
   
}
