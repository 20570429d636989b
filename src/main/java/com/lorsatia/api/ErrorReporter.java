/*
 * Writes processing errors to standard error as a header line of a parts prefix plus the code,
 * then the message and a blank line. fatalError and error choose the prefix by code range.
 * ProcessingException.debugMode lets them print every matching form instead of stopping after the
 * first.
 */
package com.lorsatia.api;

import org.xml.sax.SAXParseException;

/**
 * Error listener that prints every report to standard error.
 */
class ErrorReporter implements ErrorListener2 {
  
  /**
   * Only fatalError sets this flag, and nothing here resets it, so hasFailed stays true after the
   * first fatal report.
   */
  private boolean failed = false;
  public boolean hasFailed() {
    return failed;
  }
  public ErrorReporter() {}
  
  /**
  * Prints a report with its code and message.
  *
  * @param error The ProcessingException being reported
  * @throws ProcessingException declared for implementations of the listener
  */
  public void warning(ProcessingException error) throws ProcessingException {
    System.err.println(parts[0] + error.getCode() + "");
    System.err.println(error.getMessage());
    System.err.println();
  }
  
  /**
   * Prints a report for codes below 100 and marks the run as failed.
   *
   * @param error The ProcessingException being reported
   * @throws ProcessingException declared for implementations of the listener
   */
  public void fatalError(ProcessingException error) throws ProcessingException {
      // The flag is read once, so the whole report follows a single setting.
      boolean _debugMode = ProcessingException.debugMode;
      
      // This is set before any printing, so a code outside every range still marks the run failed.
      failed = true;
      
      if (error.getCode() < 20) {
        Throwable cause = error.getCause();
        // In the labelled block, each case leaves with break once it has printed, so outside debug
        // mode only one form appears. In debug mode the forms fall through: a SAXParseException
        // cause prints its location, then the cause, then the plain code line.
        reported: {
          if (cause != null && cause instanceof org.xml.sax.SAXParseException) {
            System.err.println(parts[4] + cause.getMessage());
            // The system id, line and column come from the SAX parser. The line and column are -1
            // when unknown.
            System.err.println(parts[7] + ((SAXParseException)cause).getSystemId() + parts[8] + ((SAXParseException)cause).getLineNumber() + parts[6] + ((SAXParseException)cause).getColumnNumber());
            if (!_debugMode) {
              break reported;
            }
          }
          if (cause != null) {
            System.err.println(parts[10] + error.getCode() + parts[9] + cause + "");
            System.err.println(error.getMessage());
            if (!_debugMode) {
              break reported;
            }
          }
          System.err.println(parts[10] + error.getCode() + "");
          System.err.println(error.getMessage());
        }
        if (!_debugMode) {
          System.err.println();
          return;
        }
      }
      
      if (error.getCode() >= 20 && error.getCode() < 50) {
        System.err.println(parts[5] + error.getCode() + "");
        System.err.println(error.getMessage());
        if (!_debugMode) {
          System.err.println();
          return;
        }
      }
      
      if (error.getCode() >= 50 && error.getCode() < 100) {
        System.err.println(parts[3] + error.getCode() + "");
        System.err.println(error.getMessage());
      }
      System.err.println();
  }
  
  /**
   * Prints a report for codes from 100 upwards.
   *
   * @param error The ProcessingException being reported
   * @throws ProcessingException declared for implementations of the listener
   */
  public void error(ProcessingException error) throws ProcessingException {
      boolean _debugMode = ProcessingException.debugMode;
      
      if (error.getCode() >= 100 && error.getCode() < 200) {
        System.err.println(parts[2] + error.getCode() + "");
        if (!_debugMode) {
          System.err.println(error.getMessage());
          System.err.println();
          return;
        }
      }
      if (error.getCode() >= 200 && error.getCode() < 300) {
        System.err.println(parts[1] + error.getCode() + "");
        if (!_debugMode) {
          System.err.println(error.getMessage());
          System.err.println();
          return;
        }
      }
      // Codes 100–199 and 300–399 share the prefix parts[2]. The 300 range has no early return and
      // falls through to the shared message print below.
      if (error.getCode() >= 300 && error.getCode() < 400) {
        System.err.println(parts[2] + error.getCode() + "");
      }
      
      // This is reached for codes below 100, for codes of 400 or above, for the 300–399 range, and
      // for any code in debug mode. For example, 150 in debug mode prints its header and then this
      // message.
      System.err.println(error.getMessage());
      System.err.println();
  }
 private static final String[] parts = {
   decodeString(initChars("")),
   decodeString(initChars("")),
   decodeString(initChars("")),
   decodeString(initChars("")),
   decodeString(initChars("")),
   decodeString(initChars("")),
   decodeString(initChars("")),
   decodeString(initChars("")),
   decodeString(initChars("")),
   decodeString(initChars("")),
   decodeString(initChars(""))
 };
private static char[] initChars(String s) {
  char[] chars = s.toCharArray();
  if (chars.length==1) { chars[0] = (char) (chars[0] ^ '7'); }
  return chars;
}
private static String decodeString(char[] chars) {
  int len = chars.length;
  for (int i=0; i<len; i++) {
    char replace;
    switch (i%5) {
      case 0:  replace = '@'; break;
      case 1:  replace = 0x16; break;
      case 2:  replace = '^'; break;
      case 3:  replace = 'd'; break;
      default: replace = '7'; break;
    }
    chars[i] = (char) (chars[i] ^ replace);
  }
  return new String(chars).intern();
}
}
