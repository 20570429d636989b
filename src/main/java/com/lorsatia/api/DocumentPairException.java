/*
 * Builds an error for a pair of diff nodes with code 401 in category B. The message joins fixed
 * texts from parts with the first node's path and then the second node's path. Both nodes are kept
 * for the getters.
 */
package com.lorsatia.api;

import com.lorsatia.compare.DiffNode;

public class  DocumentPairException  extends  ProcessingException  {
  private DiffNode firstSource;
  private DiffNode secondSource;
  private static final String[] parts = {
    decodeString(initChars("")),
    decodeString(initChars("")),
    decodeString(initChars("")),
    decodeString(initChars(""))};
  
  /**
   * 401 falls outside every range that ErrorReporter.error labels, so that method prints only the
   * message and a blank line.
   */
  private static final int code = 401;
  public DocumentPairException (DiffNode firstSource, DiffNode secondSource) {
          super(parts[3] + firstSource.getPath() + parts[2] + secondSource.getPath() + parts[0] + parts[1],  code,  ErrorCategory.CATEGORY_B);
          this.firstSource = firstSource;
          this.secondSource = secondSource;
  }
  public DiffNode getFirstSource() { return firstSource; }
  public DiffNode getSecondSource() { return secondSource; }
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  // A one-character input is XORed with '0' here and then with '|' in decodeString.
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ '0'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = '|'; break;
      case 1:  replace = 'L'; break;
      case 2:  replace = 'Z'; break;
      case 3:  replace = 'w'; break;
      default: replace = '0'; break;
    }
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
