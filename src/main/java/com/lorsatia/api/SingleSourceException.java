/*
 * Builds an error for one diff node with code 340 in category F. Its message is the node's path
 * between two fixed texts from parts.
 */
package com.lorsatia.api;

import com.lorsatia.compare.DiffNode;

public class  SingleSourceException  extends  ProcessingException  {
  private DiffNode source;
  private static final String[] parts = {
    decodeString(initChars("")),
    decodeString(initChars(""))};
  
  /**
   * 340 lies in the 300–399 range of ErrorReporter.error, which prints the header and then the
   * message.
   */
  private static final int code = 340;
  public SingleSourceException (DiffNode source) {
          super(parts[0] + source.getPath() + parts[1],  code,  ErrorCategory.CATEGORY_F);
          this.source = source;
  }
  /**
   * Calls getPath on every use rather than returning text saved at construction.
   */
  public String getSourceText() { return source.getPath(); }
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ 'S'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = '0'; break;
      case 1:  replace = '{'; break;
      case 2:  replace = '+'; break;
      case 3:  replace = '\u007f'; break;
      default: replace = 'S'; break;
    }
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
