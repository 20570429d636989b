/*
 * Builds an error with code 49 in category F. Its message joins fixed texts from parts with the
 * two given strings, the second string placed first. Both strings are kept for the getters.
 */
package com.lorsatia.api;

public class  KeyValueException  extends  ProcessingException  {
  private String firstText;
  private String secondText;
  private static final String[] parts = {
    decodeString(initChars("")),
    decodeString(initChars("")),
    decodeString(initChars(""))};
  
  /**
   * In ErrorReporter.fatalError, 49 is the top of the 20–49 range, so it gets that range's prefix.
   */
  private static final int code = 49;
  public KeyValueException (String firstText, String secondText) {
          super(parts[2] + secondText + parts[1] + firstText + parts[0],  code,  ErrorCategory.CATEGORY_F);
          this.firstText = firstText;
          this.secondText = secondText;
  }
  public String getFirstText() { return firstText; }
  public String getSecondText() { return secondText; }
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ '\u0016'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = 'W'; break;
      case 1:  replace = ';'; break;
      case 2:  replace = '\''; break;
      case 3:  replace = '('; break;
      default: replace = '\u0016'; break;
    }
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
