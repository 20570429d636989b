package com.dallator.diff.filter;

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
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p>Description: Handles preprocessing XML prior to differencing</p>
 */

public class RodiffMarkupFilter
    implements XMLFilter, ContentHandler, DTDHandler, EntityResolver, ErrorHandler, LexicalHandler {
  /**
   * Set once the lorsatia and rodiff prefix mappings have been sent. It is never reset, so one
   * instance declares them only for its first document; a new filter is needed for each parse.
   */
  private boolean prefixesDeclared = false;

  /**
   * Construct an empty XML filter, with no parent.
   *
   * This filter will have no parent: you must assign a parent
   * before you start a parse or do any configuration with
   * setFeature or setProperty, unless you use this as a pure event
   * consumer rather than as an XMLReader.
   *
   * @see org.xml.sax.XMLReader#setFeature
   * @see org.xml.sax.XMLReader#setProperty
   * @see #setParent
   */
  public RodiffMarkupFilter() {
  }
  /**
   * Create a filter with the specified parent.
   *
   * Set the parent reader.
   * This constructor is especially useful for a filter chain, where
   * each filter has the previous as its parent.
   *
   * @param parent The parent reader.
   * @exception java.lang.NullPointerException If the parent is null.
   * @see #getParent
   * @see #setParent
   */
  public RodiffMarkupFilter(org.xml.sax.XMLReader parent) {
    // A null parent throws NullPointerException here, unlike the no-arg constructor, which leaves
    // the parent unset.
    setParent(parent);
  }
  /**
   * Set the parent reader.
   *
   * This is the {@link org.xml.sax.XMLReader XMLReader} from which
   * this filter will obtain its events and to which it will pass its
   * configuration requests.  The parent may itself be another filter.
   *
   * If there is no parent reader set, any attempt to parse
   * or to set or get a feature or property will fail.
   *
   * @param parent The parent XML reader.
   * @see #getParent
   */
  public void setParent(XMLReader parent) {
    // A null parent is rejected, so after any successful call parentReader is non-null.
    if (parent == null)
      throw new NullPointerException("Null parent");
    this.parentReader = parent;
  }

  /**
   * Get the parent reader.
   *
   * @return The parent XML reader, or null if none is set.
   * @see #setParent
   */
  public XMLReader getParent() {
    return parentReader;
  }
  /**
   * Set the state of a feature on the parent reader.
   *
   * @param name The feature name, as a complete URI.
   * @param value The requested feature value.
   * @exception SAXNotRecognizedException When no parent is set or
   *            the parent does not recognize the feature name.
   * @exception SAXNotSupportedException When the
   *            parent recognizes the feature name but
   *            cannot set the requested value.
   * @see #getFeature
   */
  public void setFeature(String name, boolean value)
      throws SAXNotRecognizedException, SAXNotSupportedException {
    // Without a parent, feature and property calls throw SAXNotRecognizedException instead of
    // being ignored.
    if (parentReader != null) {
      parentReader.setFeature(name, value);
    } else {
      throw new SAXNotRecognizedException("Feature: " + name);
    }
  }
  /**
   * Look up the value of a feature on the parent reader.
   *
   * @param name The feature name, as a complete URI.
   * @return The current feature value.
   * @exception SAXNotRecognizedException When no parent is set or
   *            the parent does not recognize the feature name.
   * @exception SAXNotSupportedException When the
   *            parent recognizes the feature name but
   *            cannot determine its value at this time.
   * @see #setFeature
   */
  public boolean getFeature(String name)
      throws SAXNotRecognizedException, SAXNotSupportedException {
    if (parentReader != null) {
      return parentReader.getFeature(name);
    } else {
      throw new SAXNotRecognizedException("Feature: " + name);
    }
  }
  /**
   * Set the value of a property on the parent reader.
   *
   * @param name The property name, as a complete URI.
   * @param value The requested property value.
   * @exception SAXNotRecognizedException When no parent is set or
   *            the parent does not recognize the property name.
   * @exception SAXNotSupportedException When the
   *            parent recognizes the property name but
   *            cannot set the requested value.
   * @see #getProperty
   */
  public void setProperty(String name, Object value)
      throws SAXNotRecognizedException, SAXNotSupportedException {
    if (parentReader != null) {
      parentReader.setProperty(name, value);
    } else {
      throw new SAXNotRecognizedException("Property: " + name);
    }
  }

  /**
   * Look up the value of a property on the parent reader.
   *
   * @param name The property name, as a complete URI.
   * @return The current property value.
   * @exception SAXNotRecognizedException When no parent is set or
   *            the parent does not recognize the property name.
   * @exception SAXNotSupportedException When the
   *            parent recognizes the property name but
   *            cannot determine its value at this time.
   * @see #setProperty
   */
  public Object getProperty(String name)
      throws SAXNotRecognizedException, SAXNotSupportedException {
    if (parentReader != null) {
      return parentReader.getProperty(name);
    } else {
      throw new SAXNotRecognizedException("Property: " + name);
    }
  }
  /**
   * Set the entity resolver.
   *
   * The given resolver is ignored; a new DtdResolver is installed instead.
   *
   * @param resolver ignored
   * @see #getEntityResolver
   */
  public void setEntityResolver(EntityResolver resolver) {
    // The passed resolver is discarded. A fresh DtdResolver is installed on every call, including
    // a call with null.
    this.entityResolver = new DtdResolver();

  }
  /**
   * Get the current entity resolver.
   *
   * @return The current entity resolver, or null if none
   * was set.
   * @see #setEntityResolver
   */
  public EntityResolver getEntityResolver() {
    return entityResolver;
  }
  /**
   * Set the DTD event handler.
   *
   * @param handler the new DTD handler
   * @exception java.lang.NullPointerException If the handler
   * argument is null.
   * @see #getDTDHandler
   */
  public void setDTDHandler(DTDHandler handler) {
    // A null handler is rejected. The notation and entity callbacks still check for null because
    // no handler may have been set yet.
    if (handler == null)
      throw new NullPointerException("Null DTD handler");
    this.dtdHandler = handler;
  }
  /**
   * Get the current DTD event handler.
   *
   * @return The current DTD handler, or null if none
   *         has been been registered.
   * @see #setDTDHandler
   */
  public DTDHandler getDTDHandler() {
    return dtdHandler;
  }
  /**
   * Set the content event handler.
   *
   * @param handler the new content handler
   * @exception java.lang.NullPointerException If the handler
   * argument is null.
   * @see #getContentHandler
   */
  public void setContentHandler(ContentHandler handler) {
    // A null handler is rejected. The event methods still check for null because the handler may
    // never have been set.
    if (handler == null)
      throw new NullPointerException("Null content handler");

    this.contentHandler = handler;
  }
  /**
   * Get the content event handler.
   *
   * @return The current content handler, or null if none
   * was set.
   * @see #setContentHandler
   */
  public ContentHandler getContentHandler() {
    return contentHandler;
  }
  /**
   * Set the error event handler for the filter.
   *
   * @param handler the new error handler
   * @exception java.lang.NullPointerException If the handler
   * argument is null.
   * @see #getErrorHandler
   */
  public void setErrorHandler(ErrorHandler handler) {
    if (handler == null)
      throw new NullPointerException("Null error handler");
    this.errorHandler = handler;

  }
  /**
   * Get the current error event handler.
   *
   * @return The current error handler, or null if none
   *         was set.
   * @see #setErrorHandler
   */
  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }
  /**
   * Parse an XML document.
   *
   * Registers this filter as the handlers of the parent reader
   * and lets the parent parse the input.
   *
   * @param input the input source
   * @exception org.xml.sax.SAXException for any SAX exception, possibly
   *            wrapping another exception
   * @exception java.io.IOException An IO exception from the parser,
   *            such as a file not found or an I/O error
   */
  public void parse(InputSource input) throws SAXException, IOException {
    // This filter must be registered as every handler of the parent before parsing, or the events
    // would bypass it. Throws NullPointerException when no parent is set.
    attachToParent();
    parentReader.parse(input);
  }
  /**
   * Parse an XML document from a system identifier.
   *
   * Wraps the system identifier in an InputSource and parses it.
   *
   * @param systemId the system identifier
   * @exception org.xml.sax.SAXException for any SAX exception, possibly
   *            wrapping another exception
   * @exception java.io.IOException An IO exception fromthe parser,
   *            such as a file not found or I/O error
   */
  public void parse(String systemId) throws SAXException, IOException {
    // Parsing by system id goes through the same attach step as parsing an InputSource.
    parse(new InputSource(systemId));
  }
  /**
   * Filter an external entity resolution.
   *
   * Resolves the entity through a DtdResolver, creating one
   * if none is set yet.
   *
   * @param publicId the public identifier, or null
   *                 if none is available
   * @param systemId the entity system ID
   * @exception org.xml.sax.SAXException If an error occurs resolving
   *            the entity
   * @exception java.io.IOException If an I/O error occurs reading the
   *            entity's value
   * @see #setEntityResolver
   */
  public InputSource resolveEntity(String publicId, String systemId)
      throws SAXException, IOException {
    // A DtdResolver is created on first use when setEntityResolver was never called, so entity
    // resolution always goes through a DtdResolver.
    if (null == entityResolver)
      entityResolver = new DtdResolver();
    return entityResolver.resolveEntity(publicId, systemId);
  }
  /**
   * Filter a notation declaration event.
   *
   * Just pass the event to the handler.
   *
   * @param name the notation name
   * @param publicId the public identifier of the notation declaration
   * @param systemId the system identifier of the notation declaration
   * @exception org.xml.sax.SAXException If an error occurs
   *            while passing the event to the handler
   */
  public void notationDecl(String name, String publicId, String systemId)
      throws SAXException {
    if (dtdHandler != null)
      dtdHandler.notationDecl(name, publicId, systemId);
  }
  /**
   * Filter an unparsed entity declaration event.
   *
   * Just pass the event to the handler.
   *
   * @param name the name of the unparsed entity
   * @param publicId the public identifier of the unparsed entity declaration
   * @param systemId the system identifier of the unparsed entity declaration
   * @param notationName the notation name of the unparsed entity declaration
   * @exception org.xml.sax.SAXException If an error occurs
   *            while passing the event to the handler
   */
  public void unparsedEntityDecl(String name,
                                 String publicId,
                                 String systemId,
                                 String notationName)
      throws SAXException {
    if (dtdHandler != null)
      dtdHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
  }
  /**
   * Filter a new document locator event.
   *
   * Stores the locator and passes the event to the handler.
   *
   * @param locator the new locator object
   */
  public void setDocumentLocator(Locator locator) {
    // The locator is kept before forwarding, even when no content handler is set.
    this.documentLocator = locator;
    if (contentHandler != null)
      contentHandler.setDocumentLocator(locator);

  }
  /**
   * Filter a start document event.
   *
   * Just pass the event to the handler.
   *
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void startDocument() throws SAXException {
    if (contentHandler != null)
      contentHandler.startDocument();

  }
  /**
   * Filter an end document event.
   *
   * Just pass the event to the handler.
   *
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void endDocument() throws SAXException {
    if (contentHandler != null)
      contentHandler.endDocument();
  }
  /**
   * Filter a start Namespace prefix mapping event.
   *
   * Just pass the event to the handler.
   *
   * @param prefix the Namespace prefix
   * @param uri the Namespace URI
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void startPrefixMapping(String prefix, String uri)
      throws SAXException {
    if (contentHandler != null)
      contentHandler.startPrefixMapping(prefix, uri);
  }
  /**
   * Filter an end Namespace prefix mapping event.
   *
   * Just pass the event to the handler.
   *
   * @param prefix the Namespace prefix
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void endPrefixMapping(String prefix) throws SAXException {
    if (contentHandler != null)
      contentHandler.endPrefixMapping(prefix);
  }

  /**
   * Filter a start element event.
   *
   * Declares the lorsatia and rodiff prefixes on first use,
   * then passes the event to the handler.
   *
   * @param uri the element's Namespace URI
   * @param localName the element's local name
   * @param qName The element's default-prefixed (qualified) name
   * @param atts the element's attributes
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void startElement(String uri,
                           String localName,
                           String qName,
                           Attributes atts)
      throws SAXException {
    // The prefixes are declared before the first element is forwarded. This way the document
    // element already has the lorsatia and rodiff bindings that the generated rodiff elements and
    // attributes use.
    declarePrefixes();
    depth++;
    if (contentHandler != null)
      contentHandler.startElement(uri, localName, qName, atts);
  }

  /**
   * Filter an end element event.
   *
   * Just pass the event to the handler.
   *
   * @param uri the element's namespace URI
   * @param localName the element's local name
   * @param qName the element's default-prefixed (qualified) name
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    depth--;
    if (contentHandler != null)
      contentHandler.endElement(uri, localName, qName);

  }

  /**
   * Filter a character data chunk event.
   *
   * Inside a CDATA section the characters are buffered; otherwise
   * they are passed to the handler.
   *
   * @param ch the character array
   * @param start the starting index
   * @param length the number of character to send
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void characters(char[] ch, int start, int length)
      throws SAXException {
    // Between startCDATA and endCDATA, text is held back and emitted only once as the body of
    // rodiff:cdata. The buffer exists only after startCDATA has run.
    if (inCdata) {
      cdataBuffer.append(ch, start, length);
      return;
    }
    if (contentHandler != null)
      contentHandler.characters(ch, start, length);

  }

  /**
   * Filter ignorable whitespace event.
   *
   * Just pass the event to the handler.
   *
   * @param ch the character array
   * @param start the starting index
   * @param length the number of character to send
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException {
    if (contentHandler != null)
      contentHandler.ignorableWhitespace(ch, start, length);

  }

  /**
   * Filter a processing instruction event.
   *
   * Inside the document element, emits the instruction as text of a rodiff:pi element, then
   * passes the event to the handler.
   *
   * @param target the processing instruction target
   * @param data the text data
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void processingInstruction(String target, String data)
      throws SAXException {
    // Outside the document element no element can be added, so there the instruction is only
    // forwarded.
    if (0 == depth) {
      if (contentHandler != null)
        contentHandler.processingInstruction(target, data);
      return;
    }
    declarePrefixes();

    // word-by-word is set to false, so the generated element's text is not split into words.
    AttributesImpl atts = new AttributesImpl();
    atts.addAttribute("http://www.lorsatia.com/ns/well-formed-delta-v1",
                      "word-by-word",
                      "lorsatia:word-by-word",
                      "CDATA", "false");
    // This goes through this.startElement, not the content handler directly, so the same prefix
    // check and null-handler guard apply.
    startElement("http://www.dallator.com/ns/diff/rodiff", "pi", "rodiff:pi", atts);
    // Target and data are joined with one space. For example, target "xml-stylesheet" with data
    // "href='a.css'" gives the text "xml-stylesheet href='a.css'".
    String pi = target+" "+data;
    this.characters(pi.toCharArray(), 0, pi.length());
    this.endElement("http://www.dallator.com/ns/diff/rodiff", "pi", "rodiff:pi");

    // The original instruction is still forwarded after its rodiff:pi copy, so the output contains
    // both.
    if (contentHandler != null)
      contentHandler.processingInstruction(target, data);
  }

  /**
   * Sends the two prefix mappings at most once per instance. No matching endPrefixMapping is ever
   * sent for them.
   */
  private void declarePrefixes() throws SAXException {
    if (!prefixesDeclared){
      startPrefixMapping("lorsatia",
                         "http://www.lorsatia.com/ns/well-formed-delta-v1");
      startPrefixMapping("rodiff", "http://www.dallator.com/ns/diff/rodiff");
      prefixesDeclared = true;
    }
  }
  /**
   * Filter a skipped entity event.
   *
   * Just pass the event to the handler.
   *
   * @param name the name of the skipped entity
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void skippedEntity(String name) throws SAXException {
    if (contentHandler != null)
      contentHandler.skippedEntity(name);

  }
  /**
   * Filter a warning event.
   *
   * Warnings are ignored.
   *
   * @param exception the exception
   */
  public void warning(SAXParseException exception) throws SAXException {

  }
  /**
   * Filter an error event.
   *
   * Just pass the event to the handler.
   *
   * @param exception the exception
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void error(SAXParseException exception) throws SAXException {
    if (errorHandler != null)
      errorHandler.error(exception);

  }
  /**
   * Filter a fatal error event.
   *
   * Just pass the event to the handler.
   *
   * @param exception the exception
   * @exception org.xml.sax.SAXException If a parsing error occurs
   *            while passing the event to the handler
   */
  public void fatalError(SAXParseException exception) throws SAXException {
    if (errorHandler != null)
      errorHandler.fatalError(exception);

  }

  /**
   * Filter a comment event.
   *
   * Inside the document element the comment is emitted as text of a rodiff:comment element.
   *
   * @param ch An array holding the characters in the comment
   * @param start The starting position in the array
   * @param length The number of characters to use from the array
   * @exception SAXException The application may raise an
   *            exception if necessary
   */
  public void comment(char[] ch, int start, int length)
      throws SAXException {
    // Comments inside the DTD or outside the document element are dropped entirely. Only comments
    // in the document element are turned into elements.
    if (inDtd || 0 == depth) return;

    declarePrefixes();

    AttributesImpl atts = new AttributesImpl();
    atts.addAttribute("http://www.lorsatia.com/ns/well-formed-delta-v1",
                      "word-by-word",
                      "lorsatia:word-by-word",
                      "CDATA", "false");
    startElement("http://www.dallator.com/ns/diff/rodiff", "comment", "rodiff:comment", atts);
    // The text goes through this.characters, so a comment inside a CDATA section would be buffered
    // instead of forwarded.
    this.characters(ch, start, length);
    this.endElement("http://www.dallator.com/ns/diff/rodiff", "comment", "rodiff:comment");
  }

  /**
   * Inform the application that a CDATA section had ended.
   *
   * Emits the buffered CDATA text as a rodiff:cdata element.
   *
   * @exception SAXException The application may raise an
   *            exception if necessary
   */
  public void endCDATA() throws SAXException {
    declarePrefixes();
    // The flag must be cleared before the text is re-sent through characters. Otherwise it would
    // be appended to the buffer again instead of being forwarded.
    inCdata = false;
    String cdata = cdataBuffer.toString();
    AttributesImpl atts = new AttributesImpl();
    atts.addAttribute("http://www.lorsatia.com/ns/well-formed-delta-v1",
                      "word-by-word",
                      "lorsatia:word-by-word",
                      "CDATA", "false");

    startElement("http://www.dallator.com/ns/diff/rodiff", "cdata", "rodiff:cdata", atts);
    // An empty section still produces an empty rodiff:cdata element.
    this.characters(cdata.toCharArray(), 0, cdata.length());
    this.endElement("http://www.dallator.com/ns/diff/rodiff","cdata", "rodiff:cdata");
  }

  /**
   * Inform the application that a DTD has ended.
   *
   * @exception SAXException The application may raise an
   *            exception if necessary
   */
  public void endDTD() throws SAXException {
    inDtd = false;
  }

  /**
   * Inform the application that an entity has ended. Ignored.
   *
   * @param name the entity name
   * @exception SAXException The application may raise an
   *            exception if necessary
   */
  public void endEntity(String name) throws SAXException {
  }

  /**
   * Inform the application that a CDATA section started.
   *
   * Starts buffering the CDATA text.
   *
   * @exception SAXException The application may raise an
   *            exception if necessary
   */
  public void startCDATA() throws SAXException {
    // Starts a new buffer for each section, so text from an earlier section is never repeated.
    inCdata = true;
    cdataBuffer = new StringBuffer();

  }

  /**
   * Inform the application that a DTD started.
   *
   * @param name the document type name
   * @param publicId the public identifier of the DTD, or null
   * @param systemId the system identifier of the DTD, or null
   * @exception SAXException The application may raise an
   *            exception if necessary
   */
  public void startDTD(String name, String publicId, String systemId)
      throws SAXException {
    // Marks the DTD so that comment() can drop the comments it contains until endDTD.
    inDtd = true;
  }

  /**
   * Inform the application that an entity started. Ignored.
   *
   * @param name the entity name
   * @exception SAXException The application may raise an
   *            exception if necessary
   */
  public void startEntity(String name) throws SAXException {
  }

  /**
   * Handler fields default to null. The event methods forward only to handlers that have been set.
   */
  private XMLReader parentReader = null;
  private Locator documentLocator = null;
  private EntityResolver entityResolver = null;
  private DTDHandler dtdHandler = null;
  private ContentHandler contentHandler = null;
  private ErrorHandler errorHandler = null;
  boolean inDtd = false;
  boolean inCdata = false;
  /** Number of open elements; 0 before and after the document element. */
  int depth = 0;
  StringBuffer cdataBuffer = null;

  /**
   * Installs this filter as the parent's resolver, DTD handler, content handler, error handler and
   * lexical handler.
   */
  private void attachToParent() {
    // The parent is required here because parse calls it directly afterwards.
    if (parentReader == null)
      throw new NullPointerException("No parent for filter");
    parentReader.setEntityResolver(this);
    parentReader.setDTDHandler(this);
    parentReader.setContentHandler(this);
    parentReader.setErrorHandler(this);
    try {
      // Comment and CDATA events arrive only through the lexical-handler property. If the parent
      // rejects it, the stack trace is printed and the parse continues without rodiff:comment and
      // rodiff:cdata output.
      parentReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
    } catch (SAXNotRecognizedException ex) {
      ex.printStackTrace();
    } catch (SAXNotSupportedException ex) {
      ex.printStackTrace();
    }
  }

}
