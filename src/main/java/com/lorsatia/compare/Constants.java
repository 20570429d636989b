/*
 * Builds a set of shared string constants once, when the class is initialized. Each value comes
 * from a literal passed through toChars and then decode. toChars can alter a one-character input,
 * and decode XORs every character with a key picked by its position and interns the result. The
 * static block assigns most fields. Its last assignments concatenate fields set earlier in the
 * same block, so the order of its statements matters. The class also holds two integer limits and
 * an empty char array.
 */
package com.lorsatia.compare;

/**
  Holds string constants.
 */
public class Constants {

  /**
   * Each blank final here must be assigned exactly once by the end of the static block below, or
   * the class does not compile.
   */
  public static final String constantLowerA;
  public static final String constantB;
  public static final String constantLowerC;
  public static final String constantLowerD;
  public static final String constantLowerE;
  public static final String constantLowerF;
  public static final String constantLowerG;
  public static final String constantLowerH;
  public static final String constantLowerI;
  public static final String constantLowerJ;
  public static final String constantLowerK;
  public static final String constantLowerL;
  public static final String constantLowerM;
  public static final String constantLowerN;
  public static final String constantLowerO;
  public static final String constantLowerP;
  public static final String constantLowerQ;
  public static final String constantLowerR;
  public static final String constantLowerS;
  public static final String constantLowerT;
  public static final String constantLowerU;
  public static final String constantLowerV;
  public static final String constantLowerW;
  public static final String constantLowerX;
  public static final String constantLowerY;
  public static final String constantLowerZ;
  public static final String constantUpperA;
  /**
   * Field initializers and the static block run in textual order, so this field and the ones at
   * the next few initialized declarations are set before the static block starts. Calling the
   * static helpers here is allowed because they need no instance state.
   */
  public static final String constantUpperB = decode(toChars(""));
  public static final String constantUpperC;
  public static final String constantUpperD;
  public static final String constantUpperE;
  public static final String constantUpperF;
  public static final String constantUpperG;
  public static final String constantUpperH;
  public static final String constantUpperI;
  public static final String constantUpperJ;
  public static final String constantUpperK;
  public static final String constantUpperL;
  public static final String constantUpperM;
  public static final String constantUpperN;
  public static final String constantUpperO;
  public static final String constantUpperP;
  public static final String constantUpperQ;
  public static final String constantUpperR;
  public static final String constantUpperS;
  public static final String constantUpperT;
  public static final String constantUpperU;
  public static final String constantUpperV;
  public static final String constantUpperW;
  public static final String constantUpperX;
  public static final String constantUpperY;
  public static final String constantUpperZ;
  public static final String constantAb;
  public static final String constantBb;
  public static final String constantCb;
  public static final String constantDb;
  public static final String constantEb;
  public static final String constantFb;
  public static final String constantGb;
  public static final String constantHb;
  public static final String constantIb;
  public static final String constantJb;
  public static final String constantKb;
  public static final String constantLb = "";
  public static final String constantMb = "";
  public static final String constantNb;
  public static final String constantOb;
  public static final String constantPb;
  public static final String constantQb;
  public static final String constantRb;
  // must be empty char[]
  public static final char[] emptyChars;
  /**
   * Being compile-time constants, maxEntries and initialCapacity are inlined into any class that
   * reads them. A changed value only reaches those classes once they are recompiled too.
   */
  public static final int maxEntries = 100;
  public static final int initialCapacity = 16;
  public static final String constantVb;
  public static final String constantWb;
  public static final String FIRST_WRAPPER = decode(toChars(""));
  public static final String SECOND_WRAPPER = decode(toChars(""));

  static {
    // The assignments up to constantUpperD each decode their own literal and depend on no other
    // field. Their relative order is therefore free.
    constantLowerV = decode(toChars(""));
    constantUpperR = decode(toChars(""));
    constantLowerS = decode(toChars(""));
    constantLowerH = decode(toChars(""));
    constantKb = decode(toChars(""));
    constantB = decode(toChars(""));
    constantLowerE = decode(toChars(""));
    constantEb = decode(toChars(""));
    constantFb = decode(toChars(""));
    constantLowerM = decode(toChars(""));
    constantPb = decode(toChars(""));
    constantLowerD = decode(toChars(""));
    constantUpperP = decode(toChars(""));
    constantUpperF = decode(toChars(""));
    constantUpperT = decode(toChars(""));
    constantWb = decode(toChars(""));
    constantLowerA = decode(toChars(""));
    constantLowerQ = decode(toChars(""));
    constantLowerR = decode(toChars(""));
    constantBb = decode(toChars(""));
    constantJb = decode(toChars(""));
    constantAb = decode(toChars(""));
    constantUpperX = decode(toChars(""));
    constantLowerK = decode(toChars(""));
    constantLowerJ = decode(toChars(""));
    constantLowerZ = decode(toChars(""));
    constantLowerT = decode(toChars(""));
    constantQb = decode(toChars(""));
    constantUpperN = decode(toChars(""));
    constantLowerN = decode(toChars(""));
    constantLowerO = decode(toChars(""));
    constantLowerX = decode(toChars(""));
    constantLowerC = decode(toChars(""));
    constantUpperJ = decode(toChars(""));
    constantNb = decode(toChars(""));
    constantLowerI = decode(toChars(""));
    constantHb = decode(toChars(""));
    constantUpperV = decode(toChars(""));
    constantUpperH = decode(toChars(""));
    constantLowerP = decode(toChars(""));
    constantOb = decode(toChars(""));
    constantLowerF = decode(toChars(""));
    constantLowerG = decode(toChars(""));
    constantCb = decode(toChars(""));
    constantUpperL = decode(toChars(""));
    constantLowerL = decode(toChars(""));
    constantGb = decode(toChars(""));
    constantUpperZ = decode(toChars(""));
    constantDb = decode(toChars(""));
    constantVb = decode(toChars(""));
    constantIb = decode(toChars(""));
    constantRb = decode(toChars(""));
    constantUpperD = decode(toChars(""));
    // Each of these prepends either nothing or a freshly decoded literal to a field assigned
    // above, chosen by testing whether constantB is empty. Java rejects reading a blank final
    // before its assignment, so these lines must stay after the fields they use.
    constantLowerU = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerE;
    constantLowerW = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerF;
    constantLowerY = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerG;
    constantUpperA = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerH;
    constantUpperC = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerI;
    constantUpperE = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerJ;
    constantUpperG = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerK;
    constantUpperI = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerL;
    constantUpperK = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerM;
    constantUpperM = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerN;
    constantUpperO = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerO;
    constantUpperQ = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerQ;
    constantUpperS = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerR;
    constantUpperU = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerS;
    constantUpperW = (constantB.equals("") ? "" : decode(toChars(""))) + constantLowerT;
    // Unlike the lines above, this one tests constantLowerD rather than constantB, and appends
    // constantLowerP.
    constantUpperY = (constantLowerD.equals("") ? "" : decode(toChars(""))) + constantLowerP;
    emptyChars = new char[] {};
  }

  /**
   * Copies the string into a new char array via toCharArray, so decode can change it in place
   * without touching the literal.
   */
  private static char[] toChars(String str) {
    char[] chars = str.toCharArray();
    // Only a one-character input is changed here. Strings of any other length pass through as they
    // are. For example, 'A' (65) XOR 0x18 gives 89. Decode then XORs position 0 with 38, so a
    // single character ends up XORed with 62 in total.
    if (chars.length == 1) chars[0] ^= 0x18;
    return chars;
  }

  /**
   * XORs each character in place with a key that cycles by position: 38, 89, 1, 92, 24, then back
   * to 38 for the sixth character. For example, index 7 gives 7 % 5 = 2, so key 1. XOR is its own
   * inverse, so running the same key sequence twice restores the input.
   */
  private static String decode(char[] chars) {
    for (int j = 0; j < chars.length; j++) {
      int key;
      switch (j % 5) {
        case 0:
        key = 38;
        break;
        case 1:
        key = 89;
        break;
        case 2:
        key = 1;
        break;
        case 3:
        key = 92;
        break;
        default:
        key = 24;
        break;
      }
      // The compound assignment narrows the int result back to char implicitly. The keys are all
      // below 128, so only the low seven bits of each character can change.
      chars[j] ^= key;
    }
    // Interning makes equal results share one String instance, so equal constants are identical
    // references.
    return new String(chars).intern();
  }

}
