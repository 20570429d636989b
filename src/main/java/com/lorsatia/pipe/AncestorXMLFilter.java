/*
 * Records the chain of open elements while SAX events pass through, so code in the pipe can ask
 * about the elements enclosing the current position. startElement pushes the names and a copy of
 * the attributes before forwarding. endElement checks the top entry against the closing names and
 * pops it before forwarding. startDocument empties the stack and endDocument requires it to be
 * empty again. Queries walk the stack from the top down, optionally over a limited number of
 * entries, and the output methods send events on without touching the stack.
 */
package com.lorsatia.pipe;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This filter keeps track of the ancestors of elements, and enables checks and 
 * reading of ancestor attribute values.
 *
 */
public class AncestorXMLFilter extends XMLFilterImpl2 {

  private boolean enabled = true;
  
  /**
   * One entry per element started but not yet ended; index 0 is the outermost element and the last
   * index the innermost.
   */
  private Stack ancestorStack = new Stack();

  
  public AncestorXMLFilter() {
  }
  
  public void setProperty(String key, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
    super.setProperty(key, value);
  }

  public Object getProperty(String key) throws SAXNotRecognizedException, SAXNotSupportedException {
    return super.getProperty(key);
  }
  
  /**
   * Because the push happens before forwarding, handlers further down the pipe see the new element
   * itself on top of the stack.
   */
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    pushAncestorStack(uri, localName, qName, atts);
    super.startElement(uri, localName, qName, atts);
  }
  
  public void endElement(String uri, String localName, String qName) throws SAXException {
    popAncestorStack(uri, localName, qName);
    super.endElement(uri, localName, qName);
  }
  
  /**
   * The attributes are copied because a SAX parser may reuse the Attributes object after
   * startElement returns, while the entry must stay readable until the element ends.
   */
  public void pushAncestorStack(String uri, String localName, String qName, Attributes atts) {
    ancestorStack.push(new AncestorElement(uri, localName, qName, new AttributesImpl(atts)));
  }
  
  /**
   * Only the top entry can be closed: a mismatch on namespace, local or qualified name throws
   * IllegalStateException and leaves the stack as it was, and an empty stack throws
   * EmptyStackException from peek.
   */
  public void popAncestorStack(String uri, String localName, String qName) {
    AncestorElement ae = (AncestorElement)ancestorStack.peek();
    if (!ae.uri.equals(uri) || !ae.localName.equals(localName) || !ae.qName.equals(qName)) {
      throw new IllegalStateException("The ancestor at the top of the stack does not match the supplied parameters");
    } else {
      ancestorStack.pop();
    }
  }
  
  public void startDocument() throws SAXException {
    ancestorStack.clear();
    super.startDocument();
  }
  
  public void endDocument() throws SAXException {
    // Any entry left over means a startElement had no matching endElement, so the document is
    // rejected instead of being forwarded as complete.
    if (!(ancestorStack.size() == 0)) {
      throw new SAXException("Internal Error:  unbalanced start/end element events");
    }
    ancestorStack.clear();
    super.endDocument();
  }
  
  /**
   * Returns the local name of the top entry, the element most recently started and not yet ended;
   * an empty stack throws IllegalStateException.
   */
  public String getParentLocalName() {
    int s = ancestorStack.size();
    if (s > 0) {
      AncestorElement ae = (AncestorElement)ancestorStack.get(s-1);
      return ae.localName;
    } else {
      throw new IllegalStateException("parent elements unavailable before calling super on startElement");
    }
  }

  public String getParentQName() {
    int s = ancestorStack.size();
    if (s > 0) {
      AncestorElement ae = (AncestorElement)ancestorStack.get(s-1);
      return ae.qName;
    } else {
      throw new IllegalStateException("parent elements unavailable before calling super on startElement");
    }
  }
  
  /**
   * Reads the entry one below the top, so at least two open elements are needed: one gives
   * UnsupportedOperationException, none gives IllegalStateException.
   */
  public String getGrandParentLocalName() {
    int s = ancestorStack.size();
    if (s > 0) {
      if (s == 1) {
        throw new UnsupportedOperationException("Cannot call do grand parent operations without sufficient tree depth");
      } else {
        AncestorElement ae = (AncestorElement)ancestorStack.get(s-2);
        return ae.localName;
      }
    } else {
      throw new IllegalStateException("parent elements unavailable before calling super on startElement");
    }
  }
  
  /**
   * A negative ancestorLimit searches the whole stack, a positive one caps how many entries are
   * examined, and zero is rejected. Example: with entries a, b, c (c on top) and a limit of 2, c
   * is checked and the limit drops to 1, then b is checked and it drops to 0, so a is never
   * examined.
   */
  public boolean hasAncestor(String uri, String localName, int ancestorLimit) {
    boolean found = false;
    if (ancestorLimit == 0) {
      throw new IllegalArgumentException("ancestorLimit cannot have the value zero");
    }
    boolean limited = ancestorLimit > 0;
    for (int i = ancestorStack.size()-1; i >= 0; i--) {
      AncestorElement ae = (AncestorElement)ancestorStack.get(i);
      if (ae.uri.equals(uri) && ae.localName.equals(localName)) {
        found = true;
        break;
      }
      if (limited) {
        ancestorLimit--;
        if (ancestorLimit == 0) {
          break;
        }
      }
    }
    return found;
  }

  public boolean hasAncestor(String uri, String localName) {
    return hasAncestor(uri, localName, -1);
  }
  
  public boolean hasAncestorWithAttr(String uri, String localName, String attrUri, String attrLocalName, int ancestorLimit) {
    String matchingAttrValue = getClosestAttributeValueFromAncestor(uri, localName, attrUri, attrLocalName, ancestorLimit);
    return (matchingAttrValue != null);
  }
  
  public boolean hasAncestorWithAttrValue(String uri, String localName, String attrUri, String attrLocalName, String attrValue, boolean ignoreCase, int ancestorLimit) {
    String[] values = new String[1];
    values[0] = attrValue;
    return hasAncestorWithAttrValues(uri, localName, attrUri, attrLocalName, values, ignoreCase, ancestorLimit);
  }
  
  /**
   * An entry matches only when its names match and it carries the attribute with a value equal to
   * one of attrValues, compared exactly or ignoring case. Entries that match by name but not by
   * value still use up the limit, and an empty attrValues array never matches.
   */
  public boolean hasAncestorWithAttrValues(String uri, String localName, String attrUri, String attrLocalName, String[] attrValues, boolean ignoreCase, int ancestorLimit) {
    boolean found = false;
    if (ancestorLimit == 0) {
      throw new IllegalArgumentException("ancestorLimit cannot have the value zero");
    }
    boolean limited = ancestorLimit > 0;
    for (int i = ancestorStack.size()-1; i >= 0; i--) {
      AncestorElement ae = (AncestorElement)ancestorStack.get(i);
      String attrValue = ae.attributes.getValue(attrUri, attrLocalName);
      if (ae.uri.equals(uri) && ae.localName.equals(localName) && (attrValue != null)) {
        // compare attr values against supplied values
        for (int j = 0; j < attrValues.length; j++) {
          boolean equal = (!ignoreCase && attrValue.equals(attrValues[j])) || (ignoreCase && attrValue.equalsIgnoreCase(attrValues[j]));
          if (equal) {
            found = true;
            break;
          }
        }
        // The inner break leaves only the value loop, so this second check is what stops the walk
        // up the stack.
        if (found) {
          break;
        }
      }
      if (limited) {
        ancestorLimit--;
        if (ancestorLimit == 0) {
          break;
        }
      }
    }
    return found;
  }
  
  public String getClosestAttributeValueFromAncestor(String uri, String localName, String attrUri, String attrLocalName, int ancestorLimit) {
    String attrValue = null;
    if (ancestorLimit == 0) {
      throw new IllegalArgumentException("ancestorLimit cannot have the value zero");
    }
    boolean limited = ancestorLimit > 0;
    for (int i = ancestorStack.size()-1; i >= 0; i--) {
      AncestorElement ae = (AncestorElement)ancestorStack.get(i);
      attrValue = ae.attributes.getValue(attrUri, attrLocalName);
      if (ae.uri.equals(uri) && ae.localName.equals(localName) && (attrValue != null)) {
        break;
      } else {
        // The value is read before the name check, so without this reset a value from a
        // non-matching element examined last would be returned when the loop ends by limit or at
        // the bottom.
        attrValue = null;
      }
      if (limited) {
        ancestorLimit--;
        if (ancestorLimit == 0) {
          break;
        }
      }
    }
    return attrValue;
  }
  
  /**
   * Element names are ignored here: the first entry from the top that carries the attribute
   * supplies the value. If the loop ends without a hit, the last value read was null, so null is
   * returned.
   */
  public String getClosestAttributeValueFromAnyAncestor(String attrUri, String attrLocalName, int ancestorLimit) {
    String attrValue = null;
    if (ancestorLimit == 0) {
      throw new IllegalArgumentException("ancestorLimit cannot have the value zero");
    }
    boolean limited = ancestorLimit > 0;
    for (int i = ancestorStack.size()-1; i >= 0; i--) {
      AncestorElement ae = (AncestorElement)ancestorStack.get(i);
      attrValue = ae.attributes.getValue(attrUri, attrLocalName);
      if (attrValue != null) {
        break;
     }
      if (limited) {
        ancestorLimit--;
        if (ancestorLimit == 0) {
          break;
        }
      }
    }
    return attrValue;
  }

  /**
   * Calls the inherited startElement directly and skips the push, so a subclass can emit elements
   * that the stack never records. Such elements must be closed with outputEndElement; endElement
   * would fail its check against the top entry.
   */
  public void outputStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    super.startElement(uri, localName, qName, atts);
  }

  public void outputCharacters(char[] chars, int start, int length) throws SAXException {
    super.characters(chars, start, length);
  }

  public void outputEndElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);
  }
  
  private class AncestorElement {
    private String uri;
    private String localName;
    private String qName;
    private AttributesImpl attributes;
    public AncestorElement(String uri, String localName, String qName, AttributesImpl atts){
      this.uri = uri;
      this.localName = localName;
      this.qName = qName;
      this.attributes = atts;
    }
    public String getUri() {
      return uri;
    }
    public void setUri(String uri) {
      this.uri = uri;
    }
    public String getLocalName() {
      return localName;
    }
    public void setLocalName(String localName) {
      this.localName = localName;
    }
    public String getQName() {
      return qName;
    }
    public void setQName(String qName) {
      this.qName = qName;
    }
    public AttributesImpl getAttributes() {
      return attributes;
    }
    public void setAttributes(AttributesImpl atts) {
      this.attributes = atts;
    }

  }
  
}
