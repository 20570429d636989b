/*
 * Builds an error with code 66 in category F. Its message puts the given label between two fixed
 * texts from parts, and the label is kept for getLabel.
 */
package com.lorsatia.api;

public class  LabelledException  extends  ProcessingException  {
  private String label;
  private static final String[] parts = {
    decodeString(initChars("")),
    decodeString(initChars(""))};
  
  /**
   * ErrorReporter.fatalError treats 66 as part of its 50–99 range, while error prints only the
   * message for it.
   */
  private static final int code = 66;
  public LabelledException (String label) {
          super(parts[1] + label + parts[0],  code,  ErrorCategory.CATEGORY_F);
          this.label = label;
  }
  public String getLabel() { return label; }
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ '|'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = 'M'; break;
      case 1:  replace = '\u0014'; break;
      case 2:  replace = 'm'; break;
      case 3:  replace = '`'; break;
      default: replace = '|'; break;
    }
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
