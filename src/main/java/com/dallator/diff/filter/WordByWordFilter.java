/*
 * Adapts a WordInfilter set to character-by-character mode into an XMLFilter and a set of SAX
 * handlers. Every XMLReader call (parent, handler, feature and property access, and parse) and
 * every SAX event it receives goes unchanged to that one inner filter. The inner filter therefore
 * holds all the state. A caller wires it like any filter: set a parent and a content handler, then
 * parse, or feed events to it directly as a handler.
 */
package com.dallator.diff.filter;

import com.lorsatia.pipe.filters.dx2.wbw.WordInfilter;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * <p>Description: Wraps the LorsaTia filter class to support character-by-character comparison</p>
 */

public class WordByWordFilter implements XMLFilter, EntityResolver, DTDHandler, ContentHandler, ErrorHandler {
  /**
   * Created with the object, so the character mode below is in place before any parent or handler
   * reaches it; every getter reports the inner filter's values.
   */
  WordInfilter filter = new WordInfilter();
  public WordByWordFilter() {
    // Switches the inner filter to character granularity; without this call it keeps whatever mode
    // it starts in.
    filter.setisCharacterByCharacter(true);
  }
  public WordByWordFilter(XMLReader parent) {
    // Runs the no-argument constructor first, so the character mode is set even when a parent is
    // given.
    this();
    // A null parent is skipped, not passed on, leaving the inner filter's parent unset until
    // setParent is called.
    if (null != parent){
      setParent(parent);
    }
  }
  public XMLReader getParent() {
    return filter.getParent();
  }
  public void setParent(XMLReader parent) {
    filter.setParent(parent);
  }
  public ContentHandler getContentHandler() {
    return filter.getContentHandler();
  }
  public void setContentHandler(ContentHandler handler) {
    filter.setContentHandler(handler);
  }
  public DTDHandler getDTDHandler() {
    return filter.getDTDHandler();
  }
  public void setDTDHandler(DTDHandler handler) {
    filter.setDTDHandler(handler);
  }
  public EntityResolver getEntityResolver() {
    return filter.getEntityResolver();
  }
  public void setEntityResolver(EntityResolver resolver) {
    filter.setEntityResolver(resolver);
  }
  public ErrorHandler getErrorHandler() {
    return filter.getErrorHandler();
  }
  public void setErrorHandler(ErrorHandler handler) {
    filter.setErrorHandler(handler);
  }
  public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    return filter.getFeature(name);
  }
  public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
    filter.setFeature(name, value);
  }
  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
    return filter.getProperty(name);
  }
  public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
    filter.setProperty(name, value);
  }
  public void parse(InputSource input) throws IOException, SAXException {
    // Parsing is left wholly to the inner filter, which reads from the parent set through
    // setParent.
    filter.parse(input);
  }
  public void parse(String systemId) throws IOException, SAXException {
    filter.parse(systemId);
  }
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
    return filter.resolveEntity(publicId, systemId);
  }
  public void notationDecl(String name, String publicId, String systemId) throws SAXException {
    filter.notationDecl(name, publicId, systemId);
  }
  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
    filter.unparsedEntityDecl(name, publicId, systemId, notationName);
  }
  /**
   * These handler methods let the wrapper sit as another reader's content handler; each event is
   * handed to the inner filter unchanged.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    filter.characters(ch, start, length);
  }
  public void endDocument() throws SAXException {
    filter.endDocument();
  }
  public void endElement(String uri, String localName, String qName) throws SAXException {
    filter.endElement(uri, localName, qName);
  }
  public void endPrefixMapping(String prefix) throws SAXException {
    filter.endPrefixMapping(prefix);
  }
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    filter.ignorableWhitespace(ch, start, length);
  }
  public void processingInstruction(String target, String data) throws SAXException {
    filter.processingInstruction(target, data);
  }
  public void setDocumentLocator(Locator locator) {
    filter.setDocumentLocator(locator);
  }
  public void skippedEntity(String name) throws SAXException {
    filter.skippedEntity(name);
  }
  public void startDocument() throws SAXException {
    filter.startDocument();
  }
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    filter.startElement(uri, localName, qName, atts);
  }
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    filter.startPrefixMapping(prefix, uri);
  }
  public void error(SAXParseException exception) throws SAXException {
    filter.error(exception);
  }
  public void fatalError(SAXParseException exception) throws SAXException {
    filter.fatalError(exception);
  }
  /**
   * Warnings also go to the inner filter, so how they are reported depends on it.
   */
  public void warning(SAXParseException exception) throws SAXException {
    filter.warning(exception);
  }
}
