package com.lorsatia.api;

import com.lorsatia.compare.DiffNode;

public class  ComparisonException  extends  ProcessingException  {
  private DiffNode firstSource;
  private DiffNode secondSource;
  private static final String[] parts = {
    decodeString(initChars("")),
    decodeString(initChars("")),
    decodeString(initChars(""))};
  
  //Error Levels
  public static final Severity ERROR_LEVEL = Severity.LOW;
  public static final Severity WARNING_LEVEL = Severity.MEDIUM;
  public static final Severity INFO_LEVEL = Severity.HIGH;
  
  
  public ComparisonException (Severity errorLevel, DiffNode firstSource, DiffNode secondSource) {
    super(parts[0] + firstSource.resolveKey(firstSource) + parts[2] + parts[0] + secondSource.resolveKey(secondSource)+ parts[1],  errorLevel.getValue(),  ErrorCategory.CATEGORY_F);
          this.firstSource = firstSource;
          this.secondSource = secondSource;
  }
  
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ '8'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = '\u000f'; break;
      case 1:  replace = 'F'; break;
      case 2:  replace = '\u001a'; break;
      case 3:  replace = 'A'; break;
      default: replace = '8'; break;
    }
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
