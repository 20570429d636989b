/*
 * Extends the standard SAX filter so that lexical events (comments, CDATA, DTD and entity
 * boundaries) and DTD declaration events also travel along the pipe. Parsing registers the filter
 * on its parent reader as content, DTD, error and entity handler. Where the reader supports them,
 * it also registers as lexical and declaration handler. The next stage's lexical and declaration
 * handlers are held in two fields set through setProperty, and each such event goes to them, or is
 * dropped while the field is null.
 */
package com.lorsatia.pipe;

import java.io.IOException;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * XMLFilterImpl for SAX 2.0
 * This filter passes lexical information through the pipe
 *
 */
public class XMLFilterImpl2 extends XMLFilterImpl
        implements org.xml.sax.ext.DeclHandler, org.xml.sax.ext.LexicalHandler {

  /**
   * Both stay null until set through setProperty, and any event that arrives while a field is null
   * is dropped.
   */
  private org.xml.sax.ext.LexicalHandler lexicalHandler = null;
  private org.xml.sax.ext.DeclHandler declHandler = null;

  static final String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";
  static final String DECLARATION_HANDLER_PROPERTY = "http://xml.org/sax/properties/declaration-handler";

  /**
   * A parent is required because the filter reads no input itself; parsing is handed to the parent
   * once the handlers are wired to this filter.
   */
  public void parse(org.xml.sax.InputSource input) throws IOException, org.xml.sax.SAXException {
    XMLReader parent = getParent();
    if (parent == null) {
      throw new UnsupportedOperationException("Must set parent of Filter before parsing");
    }

    // A parent that does not recognise or support a property produces no events of that kind. Each
    // property has its own try block, so a refusal of one still lets the other be set.
    try {
      // Try to set lexical reporting on the parent.
      parent.setProperty(LEXICAL_HANDLER_PROPERTY, this);
    } catch (org.xml.sax.SAXNotRecognizedException e) {
    } catch (org.xml.sax.SAXNotSupportedException e) {
    }
    try {
      // Try to set declaration reporting on the parent.
      parent.setProperty(DECLARATION_HANDLER_PROPERTY, this);
    } catch (org.xml.sax.SAXNotRecognizedException e) {
    } catch (org.xml.sax.SAXNotSupportedException e) {
    }

    parent.setEntityResolver(this);
    parent.setDTDHandler(this);
    parent.setContentHandler(this);
    parent.setErrorHandler(this);

    // From here the parent drives the parse and calls back into this filter for its events.
    parent.parse(input);
  }

  public void parse(String systemId) throws IOException, org.xml.sax.SAXException {
    
    org.xml.sax.XMLReader parent = getParent();

    if (parent == null) {
      throw new UnsupportedOperationException("Must set parent of Filter before parsing");
    }

    // As above, a parent that does not recognise or support these properties gives no lexical
    // events.
    try {
      // Both properties share one try block, so if the lexical one is refused, the declaration
      // handler is never offered.
      parent.setProperty(LEXICAL_HANDLER_PROPERTY, this);
      parent.setProperty(DECLARATION_HANDLER_PROPERTY, this);
    } catch (org.xml.sax.SAXNotRecognizedException e) {
    } catch (org.xml.sax.SAXNotSupportedException e) {
    }
    
    super.parse(systemId);
  }

  // Override setProperty and getProperty, in order to handle filter specific properties.
  public void setProperty(String name, Object value) throws org.xml.sax.SAXNotRecognizedException,
                                                            org.xml.sax.SAXNotSupportedException {
    // These two names are kept here instead of passed up because they name this filter's own
    // downstream handlers; a value of the wrong type fails the cast with ClassCastException.
    if (name.equals(LEXICAL_HANDLER_PROPERTY)) {
      lexicalHandler = (org.xml.sax.ext.LexicalHandler) value;
    } else if (name.equals(DECLARATION_HANDLER_PROPERTY)) {
      declHandler = (org.xml.sax.ext.DeclHandler) value;
    } else {
      // Return to underlying property setting/getting.
      super.setProperty(name, value);
    }
  }

  public Object getProperty(String name)
                           throws org.xml.sax.SAXNotRecognizedException,
                                  org.xml.sax.SAXNotSupportedException {
    // Mirrors setProperty: the two intercepted names return the stored handlers, possibly null,
    // and any other name goes to the inherited lookup.
    Object result = null;
    if (name.equals(LEXICAL_HANDLER_PROPERTY)) {
      result = lexicalHandler;
    } else if (name.equals(DECLARATION_HANDLER_PROPERTY)) {
      result = declHandler;
    } else {
      // Return to underlying property setting/getting.
      result = super.getProperty(name);
    }
    return result;
  }

  // Ignore declaration handler events unless a handler is available.
  public void elementDecl(String name, String model) throws org.xml.sax.SAXException {
    if (declHandler != null) {
      declHandler.elementDecl(name, model);
    }
  }

  public void attributeDecl(String eName, String aName, String type,
                            String mode, String value) throws org.xml.sax.SAXException {
    if (declHandler != null) {
      declHandler.attributeDecl(eName, aName, type, mode, value);
    }
  }

  public void internalEntityDecl(String name, String value) throws org.xml.sax.SAXException {
    if (declHandler != null) {
      declHandler.internalEntityDecl(name, value);
    }
  }

  public void externalEntityDecl(String name, String publicId, String systemId)
                                throws org.xml.sax.SAXException {
    if (declHandler != null) {
      declHandler.externalEntityDecl(name, publicId, systemId);
    }
  }

  // Ignore lexical handler events unless lexicalHandler is available.
  public void startDTD(String name, String publicId, String systemId)
                      throws org.xml.sax.SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.startDTD(name, publicId, systemId);
    }
  }

  public void endDTD() throws org.xml.sax.SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.endDTD();
    }
  }

  public void startEntity(String name) throws org.xml.sax.SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.startEntity(name);
    }
  }

  public void endEntity(String name) throws org.xml.sax.SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.endEntity(name);
    }
  }

  public void startCDATA() throws org.xml.sax.SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.startCDATA();
    }
  }

  public void endCDATA() throws org.xml.sax.SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.endCDATA();
    }
  }

  /**
   * The character range is passed on unchanged; SAX allows the array to be reused after the call,
   * so a handler that keeps the text must copy it.
   */
  public void comment(char[] chars, int start, int length) throws org.xml.sax.SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.comment(chars, start, length);
    }
  }

}
