package com.lorsatia.api;

import com.lorsatia.compare.DiffNode;

/**
 * An error about a named option, reported for a node of the comparison.
 */
public class OptionException extends ProcessingException {
	
	private static final int ERROR_CODE = 122; 
  private DiffNode option ; private String optionName ;
	
	private static final String[] MESSAGES = {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};
	
	public OptionException(DiffNode affected, String property) {
		super(new StringBuffer().append(MESSAGES[3]).append(property).append(" ").append(MESSAGES[1]).append(affected.getPath()).append(MESSAGES[0]).append(MESSAGES[2]).toString(),ERROR_CODE,ErrorCategory.INPUT) ;
		this.option = affected; this.optionName = property;
	}
  
  /**
   * Returns the node this exception was created for
   * 
   * @return the node this exception was created for
   */
  public DiffNode getOption(){ return option; }
  
  /**
   * Returns the name of the option
   * 
   * @return the name of the option
   */
  public String getOptionName(){ return optionName; }
  
	private static char[] decodeChars(String obfuscated) {
		char[] chars = obfuscated.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x72);
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int len = chars.length, i = 0;
		while (i < len) {
			int k = 0;
			switch (i % 5) {
			case 0:
				k = 41;
				break;
			case 1:
				k = 89;
				break;
			case 2:
				k = 61;
				break;
			case 3:
				k = 47;
				break;
			default:
				k = 114;
				break;
			}
			chars[i] = (char) (chars[i++] ^ k);
		}
		return new String(chars).intern();
	}
  
}
