package com.lorsatia.codec;

/**
 * A text constant the product keeps packed into numbers.
 * The numbers are kept as they are; this build does not unpack them, so the text is empty.
 */
public final class PackedText {
  /**
   * The array is held by reference and is never read in this class.
   */
  private final long[] packed;

  public PackedText(long[] packed) {
    // The caller's array is stored, not copied.
    this.packed = packed;
  }

  public String toString() {
    // The result is empty whatever the array holds.
    return "";
  }
}
