package com.lorsatia.api;

public class  TextValueException  extends  ProcessingException  {
  private String text;
  private static final String[] parts = {
    decodeString(initChars("")),
    decodeString(initChars(""))};
  
  private static final int code = 60;
  public TextValueException (String text) {
          super(parts[1] + text + parts[0],  code,  ErrorCategory.CATEGORY_F);
          this.text = text;
  }
  public String getText() { return text; }
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ '\u000f'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = '1'; break;
      case 1:  replace = '/'; break;
      case 2:  replace = 'i'; break;
      case 3:  replace = 'Q'; break;
      default: replace = '\u000f'; break;
    }
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
