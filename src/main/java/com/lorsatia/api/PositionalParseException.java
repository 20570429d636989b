/*
 * An input-category ProcessingException with error code 7 that keeps a line, a column and a detail
 * text. Its message joins those values with four fixed fragments in the order detail, line,
 * column. Decoding follows the same XOR scheme as the other classes, with its own keys.
 */
package com.lorsatia.api;

/**
 * An error at a given line and column, with a detail text.
 */
public class PositionalParseException extends ProcessingException {

  private static final int ERROR_CODE = 7;
private int column;
private int line;
private String detail;
	
	private static final String[] MESSAGES = {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};
	
	/**
	 * Arguments arrive as column, line, detail, while the message places detail first, then line,
	 * then column; callers must keep that order.
	 */
	public PositionalParseException(int startColumn, int startLine, String detail) {
		super(new StringBuffer().append(MESSAGES[2]).append(detail).append(MESSAGES[1]).append(startLine).append(MESSAGES[0]).append(startColumn).append(MESSAGES[3]).toString(),ERROR_CODE, ErrorCategory.INPUT);
		this.column = startColumn; this.line = startLine; this.detail = detail;
	}
	
	public int getColumn(){ return column; }
	public int getLine(){ return line; }
	public String getDetail(){ return detail; }
	
	/**
	 * Only a one-character input is XORed here; other inputs pass through unchanged.
	 */
	private static char[] decodeChars(String obfuscated) {
		char[] chars = obfuscated.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x74);
		}
		return chars;
	}

	/**
	 * XORs each char in place with one of five keys chosen by the index modulo 5, then interns the
	 * result.
	 */
	private static String decodeString(char[] chars) {
		int len = chars.length, i = 0;
		while (i < len) {
			int k = 0;
			switch (i % 5) {
			case 0:
				k = 25;
				break;
			case 1:
				k = 19;
				break;
			case 2:
				k = 9;
				break;
			case 3:
				k = 41;
				break;
			default:
				k = 116;
				break;
			}
			chars[i] = (char) (chars[i++] ^ k);
		}
		return new String(chars).intern();
	}

}
