/*
 * Builds an error for a pair of diff nodes with code 111 in category F. Its message joins fixed
 * texts from parts with both nodes' paths. The texts are made once at class load, by initChars and
 * then decodeString.
 */
package com.lorsatia.api;

import com.lorsatia.compare.DiffNode;

public class  ComparedPairException  extends  ProcessingException  {
  private DiffNode firstSource;
  private DiffNode secondSource;
  private static final String[] parts = {
    decodeString(initChars("")),
    decodeString(initChars("")),
    decodeString(initChars("")),
    decodeString(initChars(""))};
  
  private static final int code = 111;
  public ComparedPairException (DiffNode firstSource, DiffNode secondSource) {
          // The second node's path comes before the first node's path in the message.
          super(parts[3] + secondSource.getPath() + parts[2] + parts[0] + firstSource.getPath() + parts[1],  code,  ErrorCategory.CATEGORY_F);
          this.firstSource = firstSource;
          this.secondSource = secondSource;
  }
  public DiffNode getFirstSource() { return firstSource; }
  public DiffNode getSecondSource() { return secondSource; }
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ '\u0015'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = '{'; break;
      case 1:  replace = '\u001b'; break;
      case 2:  replace = ')'; break;
      case 3:  replace = 'E'; break;
      default: replace = '\u0015'; break;
    }
    // Each char is XORed with a key chosen by its position mod 5. For example, index 7 gives 7 % 5
    // = 2 and key ')'. Applying the same key again restores the input.
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
