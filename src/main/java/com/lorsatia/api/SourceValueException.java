/*
 * Builds an error for one diff node with code 106 in category F. The message puts the node's path
 * after one fixed text from parts and before two others. The node stays available through
 * getSource.
 */
package com.lorsatia.api;

import com.lorsatia.compare.DiffNode;

public class  SourceValueException  extends  ProcessingException  {
  private DiffNode source;
  private static final String[] parts = {
    decodeString(initChars("")),
    decodeString(initChars("")),
    decodeString(initChars(""))};
  
  /**
   * In ErrorReporter.error, 106 lies in the 100–199 range, which shares its prefix with the 300
   * range.
   */
  private static final int code = 106;
  public SourceValueException (DiffNode source) {
          super(parts[2] + source.getPath() + parts[0] + parts[1],  code,  ErrorCategory.CATEGORY_F);
          this.source = source;
  }
  public DiffNode getSource() { return source; }
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ '\u0014'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = '~'; break;
      case 1:  replace = '\u0019'; break;
      case 2:  replace = 'B'; break;
      case 3:  replace = '\u0016'; break;
      default: replace = '\u0014'; break;
    }
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
