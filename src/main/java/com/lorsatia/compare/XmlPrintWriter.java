/*
 * Writes comparison output as text through a buffered PrintWriter, building tags, attributes,
 * flags and escaped values from a fixed table of string pieces. Fragment methods such as printPair
 * and printTag leave the line open, while println-based ones end it and flush. autoNewline decides
 * whether the text methods break lines, and the shared static ComparisonContext.enabled changes
 * how printPreamble, printElement and printEscaped behave.
 */
package com.lorsatia.compare;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class XmlPrintWriter extends PrintWriter {
  /**
   * Default true; printText, printLineEnd, printTextEnd, printRaw and printTextWithEnd read it to
   * decide whether they end the line.
   */
  private boolean autoNewline = true;
  private ComparisonContext config = null;
  /**
   * Built once at class load; methods index it by fixed position, so reordering entries changes
   * every output that uses them.
   */
  private static final String[] encodedStrings = { XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")),
                                                   XmlPrintWriter.decodeString(XmlPrintWriter.toXorChars("")) };
  public XmlPrintWriter(ComparisonContext cfg, FileOutputStream fos) throws UnsupportedEncodingException {
    // Chars are encoded with the charset named by entry 11; an unsupported name throws
    // UnsupportedEncodingException.
    super(new BufferedWriter(new OutputStreamWriter(fos, encodedStrings[11])));
    config = cfg;
  }

  public XmlPrintWriter(ComparisonContext cfg, OutputStream os) throws UnsupportedEncodingException {
    super(new BufferedWriter(new OutputStreamWriter(os, encodedStrings[11])));
    config = cfg;
  }

  public XmlPrintWriter (ComparisonContext cfg, Writer w) {
    super(new BufferedWriter(w));
    config = cfg;
  }

  public void setAutoNewline (boolean b) {
    autoNewline = b;
  }

  public boolean isAutoNewline () {
    return autoNewline;
  }

  /**
   * Flushing here pushes each finished line past the buffer; fragment output stays buffered until
   * this call or an explicit flush.
   */
  public void println(String s) {
    print(s);
    println();
    flush();
  }

  public void printFlag(boolean b) {
    // Wraps entry 29 for true or entry 31 for false between entries 30 and 28, on a line of its
    // own.
    println(encodedStrings[30] + (b == true ? encodedStrings[29] : encodedStrings[31]) + encodedStrings[28]);
  }

  public void printDefaultFlag() {
    printFlag(false);
  }

  public void printPreamble() {
    // Lines are taken from the table out of index order; the order listed here is the order in
    // which they are written.
    String[] lines = new String[] {
      encodedStrings[16],
      encodedStrings[18],
      encodedStrings[19],
      encodedStrings[14],
      encodedStrings[17],
      encodedStrings[15],
      encodedStrings[13]
    };
    boolean enabled = ComparisonContext.enabled;
    for (int i = 0; i < lines.length; i++) {
      println(lines[i]);
      if (enabled) break;
    }
  }

  public void printAttribute (String name, String value) {
    // Same line shape as printNamedAttribute, with entry 32 leading instead of entry 22; name and
    // value are not escaped.
    println (encodedStrings[32] + name + encodedStrings[20] + value + encodedStrings[21]);
  }

  public void printNamedAttribute (String name, String value) {
    println (encodedStrings[22] + name + encodedStrings[20] + value + encodedStrings[21]);
  }

  public void printElement (boolean status, String name, String nids) {
    // If status is true, entry 24 is written, followed by entry 25 when ComparisonContext.enabled
    // is set; if false, entry 25 is written alone. nids and entry 21 then finish the line.
    print (encodedStrings[23] + name);
    if (status) {
      print (encodedStrings[24]);
      if (ComparisonContext.enabled) print(encodedStrings[25]);
    } else {
      print (encodedStrings[25]);
    }
    println (nids + encodedStrings[21]);
  }

  /**
   * Write the text, followed by a newline if setAutoNewline(true) was
   * set, and print a new init string.
   * @param text Text to print.
   * @see #setAutoNewline
   */
  public void printText (String text) {
    print ("");
    print (text);
    // Without the line break the next output continues on the same line.
    if (autoNewline) println();
    print ("");
  }

  /**
   * Write the text without a newline nor starting a new init string.
   * To be subsequently followed by a printLineEnd().
   * @param text Text to print.
   */
  public void printTextInline (String text) {
    print ("");
    print (text);
  }

  /** For use after a printTextInline( .. ). */
  public void printLineEnd () {
    // Completes a line begun by printTextInline, following autoNewline in the same way printText
    // does.
    if (autoNewline) println();
    print ("");
  }

  /** Prints a newline if auto newline is on, then the end string. */
  public void printTextEnd () {
    if (autoNewline) println();
    // Entry 12 comes after the optional line break, so it starts the next line when autoNewline is
    // on.
    print (encodedStrings[12]);
  }


  public void printRaw (String raw) {
    super.print (encodedStrings[33]);
    print (raw);
    if (autoNewline) println();
    super.print ("");
  }

  public void printTextWithEnd (String text) {
    print ("");
    print (text);
    if (autoNewline) println();
    // Like printText, but it ends with entry 12 after the optional line break.
    print (encodedStrings[12]);
  }


  public void printPair (String f, String val) {
    // The leading space separates consecutive pairs; only the value is escaped, not the field
    // name.
    print (" ");
    print (f);
    print (encodedStrings[7]);
    printEscaped (val);
    print ("");
  }

  public void printTriple (String f, String val, String mods) {
    print (" ");
    print (f);
    print ("");
    // mods is escaped and written on both sides of the value, so with ComparisonContext.enabled
    // false, val "x" and mods "*" give *x*.
    printEscaped (mods);
    printEscaped (val);
    printEscaped (mods);
  }

  public void printEscaped (String val) {
    // With ComparisonContext.enabled false, each &, ', >, < and " becomes entry 3, 6, 5, 2 or 4,
    // and other chars pass unchanged, so a<b gives a, entry 2, b; a null val throws
    // NullPointerException.
    char[] c = val.toCharArray();
    boolean b = ComparisonContext.enabled;
    for (int i = 0; i < c.length; i++) {
      if (c[i] == '&') { super.print (encodedStrings[3]); if (!b) continue; }
      if (c[i] == '\'') { super.print (encodedStrings[6]); if (!b) continue; }
      if (c[i] == '>') { super.print (encodedStrings[5]); if (!b) continue; }
      if (c[i] == '<') { super.print (encodedStrings[2]); if (!b) continue; }
      if (c[i] == '"') {
        super.print (encodedStrings[4]);
        if (b) super.print (c[i]);
      } else {
        super.print (c[i]);
      }
      if (b) break;
    }
  }

  public void printTag (String val) {
    print (encodedStrings[0] + val + encodedStrings[1]);
  }

  public void printStartTag (String val, String as) {
    println (encodedStrings[8] + val + encodedStrings[9] + as + encodedStrings[10]);
  }

  public void printFullTag (String val, String ahv, String as) {
    // Same frame as printStartTag, with entry 27 after val, then as, entry 26 and ahv before the
    // closing entry 10.
    println (encodedStrings[8] + val + encodedStrings[27] + as + encodedStrings[26] + ahv + encodedStrings[10]);
  }

  private static char[] toXorChars(String a) {
    char[] c = a.toCharArray();
    // Only one-char strings are XORed here with 24, before decodeString XORs them again with its
    // position key; longer strings pass through unchanged.
    if (c.length == 1) {
      c[0] ^= 24;
    }
    return c;
  }

  private static String decodeString(char[] c) {
    for (int i = 0; i < c.length; i++) {
      // Each char's key is chosen by its index mod 5, cycling through five constants; the result
      // is interned, so equal pieces share one instance.
      c[i] = (char) (c[i] ^ ((i % 5 == 0) ? 113 : (i % 5 == 1) ? 33 : (i % 5 == 2) ? 70 : (i % 5 == 3) ? 99 : 24));
    }
    return (new String (c)).intern();
  }

}
