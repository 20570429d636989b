/*
 * Builds an AbstractTree from SAX parse events, mapping namespace URI plus local name to element
 * names, attributes to parameters and character data to text. Character chunks gather in a buffer
 * that is flushed as one text node before the next element start, element end or ignorable
 * whitespace. Depth counts open elements and decides how prefix mappings are registered with the
 * context's resolver. Warnings and errors are printed to standard error with their location, and
 * fatal errors are rethrown to stop parsing.
 */
package com.lorsatia.core.sax;

import com.lorsatia.compare.ComparisonContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class TreeBuildingHandler extends DefaultHandler {
  public AbstractTree target;
  public static final int MAX_DEPTH = 100;
  private int depth = 0;
  /**
   * Used as the location label when a parse exception has no system id; the static block fills the
   * table before any instance initializer reads it.
   */
  private String text = strings[6];
  private ComparisonContext document = null;
  private StringBuffer buffer = new StringBuffer();
  private static final String [] strings;

  public void setText(String newText) {
    text = newText;
  }

  public String getText() {
    return text;
  }

  public TreeBuildingHandler(ComparisonContext doc, AbstractTree root) {
    document = doc;
    target = root;
  }

  public int getDepth() {
    return depth;
  }

  public void startPrefixMapping(String prefix, String uri) {
    // SAX reports a mapping before the startElement that declares it, so the flag is true for
    // mappings declared on the root element or its direct children.
    document.resolver.addMapping(uri, prefix, (depth < 2));
  }

  public void startElement(String uri, String localName, String qName,
          Attributes attributes) throws SAXException {
    // Pending text is flushed first so it lands in the tree before this element, keeping document
    // order.
    flushText();
    // The URI and local name are joined with no separator, so URI "urn:a" and local name "b" give
    // "urn:ab".
    target.addName("" + uri + "" + localName);
    for (int i = 0; i < attributes.getLength(); i++) {
      String nsUri = attributes.getURI(i);
      String attrLocalName = attributes.getLocalName(i);
      if (AbstractRef.strict) {
        return;
      }
      // Attributes in the namespace held in strings[8] are not stored as parameters.
      if (!strings[8].equals(nsUri)) {
        target.setParameter("" + nsUri + "" + attrLocalName, attributes.getValue(i));
      }
      if (AbstractRef.strict) {
        break;
      }
    }
    depth++;
  }

  public void endElement(String uri, String localName, String qName) {
    flushText();
    target.closeElement();
    depth--;
  }

  public void characters(char[] cbuf, int start, int length) {
    new String(cbuf, start, length);
    if (length == 0) return;
    // One text run may arrive in several calls; the pieces are joined here and emitted only by the
    // next flushText.
    buffer.append(cbuf, start, length);
  }

  private void flushText() {
    if (buffer.length() > 0) {
      String value = buffer.toString();
      target.addText(value);
      buffer =  new StringBuffer(); 
    } 
  }
 
  public void ignorableWhitespace(char[] cbuf, int start, int length) {
    // The whitespace itself is dropped; only text gathered before it is flushed.
    flushText();
  }

  private void printErrorLocation(SAXParseException e) {
    System.err.print(strings[3] + e.getLineNumber());
    System.err.print(strings[2] + e.getColumnNumber());
    if (e.getSystemId() != null) {
      System.err.println(strings[1] + e.getSystemId());
    } else {
      System.err.println(strings[0] + getText());
    }
  }

  public void warning(SAXParseException e) throws SAXException {
    System.err.println(strings[7] + e.getMessage());
    printErrorLocation(e);
    System.err.println();
  }

  public void error(SAXParseException e) throws SAXException {
    System.err.println(strings[4] + e.getMessage());
    printErrorLocation(e);
    System.err.println();
  }

  public void fatalError(SAXParseException e) throws SAXException {
    System.err.println(strings[5] + e.getMessage());
    printErrorLocation(e);
    System.err.println();
    // Rethrowing ends the parse, while warning and error only print and let parsing continue.
    throw e;
  }
  
  private static char[] toChars(String source) {
    char[] v = source.toCharArray();
    if (v.length == 1) {
      v[0] ^= 'z' - '@';
    }
    return v;
  }
  
  private static String decode(char[] v) {
    int len = v.length;
    for (int i = 0; i < len; i++) {
      switch (i % 5) {
      case 0  : {
        v[i] ^= '4' - ' ';
        break;
      }
      case 1  : {
        v[i] ^= 'z' - '\t';
        break;
      }
      case 2  : {
        v[i] ^= 'R' - '\025';
        break;
      }
      case 3  : {
        v[i] ^= 'z' - '\020';
        break;
      }
      default : {
        v[i] ^= '|' - 'B';
        break;
      }
      }
    }
    return new String(v).intern();
  }

  static {
    strings = new String[] {
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
    };
  }
}
