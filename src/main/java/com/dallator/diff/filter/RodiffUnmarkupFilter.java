package com.dallator.diff.filter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Last stage of the diff output: turns the rodiff:comment, rodiff:pi and rodiff:cdata elements
 * that RodiffMarkupFilter made back into a comment, a processing instruction and a CDATA section.
 * Their text starts with the marker the editor's diff module reads: "insert " for an element
 * marked rodiff:insert, "delete " for one marked rodiff:delete, "unchanged " otherwise. A
 * processing instruction gets the marker as its target and "target data" as its data.
 * Comments and CDATA sections need a content handler that is also a LexicalHandler. The rodiff
 * namespace is declared on the root, where the editor's diff module looks for it, and the
 * declaration of the delta namespace, which no element or attribute uses any more, is dropped.
 * It runs after RodiffElementFilter: a stage between output filters passes on no comment or CDATA
 * section, so only the last one can write them.
 */
public class RodiffUnmarkupFilter extends XMLFilterImpl {
  static final String RODIFF_NS = "http://www.dallator.com/ns/diff/rodiff";
  static final String DELTA_NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";

  /** Local name of the rodiff element being read, null outside one. */
  String current = null;
  /**
   * Holds "insert", "delete" or "unchanged" for the rodiff element being read.
   */
  String marker = null;
  /**
   * Emptied at the start of each rodiff element.
   */
  StringBuffer text = new StringBuffer();
  /**
   * Holds the prefix whose mappings are held back, so no delta declaration reaches the output.
   */
  String deltaPrefix = null;
  boolean rootStarted = false;

  public RodiffUnmarkupFilter() {
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (DELTA_NS.equals(uri))
      deltaPrefix = prefix;
    else
      super.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    // A null deltaPrefix never equals a prefix, so every other mapping ends normally.
    if (!prefix.equals(deltaPrefix))
      super.endPrefixMapping(prefix);
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
    if (RODIFF_NS.equals(uri) && ("comment".equals(localName) || "pi".equals(localName)
        || "cdata".equals(localName))) {
      current = localName;
      text.setLength(0);
      if ("true".equals(atts.getValue(RODIFF_NS, "insert")))
        marker = "insert";
      else if ("true".equals(atts.getValue(RODIFF_NS, "delete")))
        marker = "delete";
      else
        marker = "unchanged";
      // The rodiff element itself is never passed on; only its replacement is written, at its end.
      return;
    }
    // A mapping sent before startElement is declared on that element. This happens only before the
    // first element passed on, which is the root.
    if (!rootStarted) {
      rootStarted = true;
      super.startPrefixMapping("rodiff", RODIFF_NS);
    }
    // Declarations appear as xmlns attributes only when the reader reports them. Otherwise
    // getIndex gives -1 and nothing is copied.
    int declaration = deltaPrefix == null ? -1 : atts.getIndex("xmlns:" + deltaPrefix);
    if (declaration != -1) {
      // The attributes given are not changed; a copy drops the declaration.
      AttributesImpl copy = new AttributesImpl(atts);
      copy.removeAttribute(declaration);
      atts = copy;
    }
    super.startElement(uri, localName, qName, atts);
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    if (current != null)
      text.append(ch, start, length);
    else
      super.characters(ch, start, length);
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (current == null) {
      super.endElement(uri, localName, qName);
      return;
    }
    if ("pi".equals(current)) {
      // The marker becomes the target, and the collected text becomes the data.
      super.processingInstruction(marker, text.toString());
    } else if (getContentHandler() instanceof LexicalHandler) {
      LexicalHandler lexical = (LexicalHandler) getContentHandler();
      String value = marker + " " + text;
      if ("comment".equals(current)) {
        lexical.comment(value.toCharArray(), 0, value.length());
      } else {
        lexical.startCDATA();
        // The text goes through characters between startCDATA and endCDATA, so the handler writes
        // it as CDATA.
        super.characters(value.toCharArray(), 0, value.length());
        lexical.endCDATA();
      }
    }
    // Cleared so that the text that follows passes on again.
    current = null;
  }
}
