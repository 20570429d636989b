package com.lorsatia.api;

public class  NamedTextException  extends  ProcessingException  {
  private String text;
  private static final String[] parts = {
    decodeString(initChars("")),
    decodeString(initChars("")),
    decodeString(initChars(""))};
  
  private static final int code = 62;
  public NamedTextException (String text) {
          super(parts[1] + text + parts[2] + parts[0],  code,  ErrorCategory.CATEGORY_F);
          this.text = text;
  }
  public String getText() { return text; }
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ '\r'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = '\u001c'; break;
      case 1:  replace = 'w'; break;
      case 2:  replace = '\u0012'; break;
      case 3:  replace = '\u0006'; break;
      default: replace = '\r'; break;
    }
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
