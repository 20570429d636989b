package com.lorsatia.api;

import com.lorsatia.compare.DiffNode;

public class  ResourcePairException  extends  ProcessingException  {
  private DiffNode firstSource;
  private DiffNode secondSource;
  private static final String[] parts = {
    decodeString(initChars("")),
    decodeString(initChars("")),
    decodeString(initChars("")),
    decodeString(initChars(""))};
  
  private static final int code = 116;
  public ResourcePairException (DiffNode firstSource, DiffNode secondSource) {
          super(parts[0] + secondSource.getPath() + parts[3] + parts[1] + firstSource.getPath() + parts[2],  code,  ErrorCategory.CATEGORY_F);
          this.firstSource = firstSource;
          this.secondSource = secondSource;
  }
  public DiffNode getFirstSource() { return firstSource; }
  public DiffNode getSecondSource() { return secondSource; }
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ 'j'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = ';'; break;
      case 1:  replace = '\u0018'; break;
      case 2:  replace = '\u0006'; break;
      case 3:  replace = 'J'; break;
      default: replace = 'j'; break;
    }
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
