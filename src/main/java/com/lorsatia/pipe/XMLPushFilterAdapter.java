package com.lorsatia.pipe;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Provides an adapter for an XMLFilterImpl to enable it to be used as an XMLPushFilter.
 * The constructor needs a filter which processes SAX events as input, and results as
 * TransformerHandler events. Use of lexical events as input is optional; the filter is
 * determined by the constructor used.
 * 
 */
public class XMLPushFilterAdapter implements XMLPushFilter {

  private Result result;
  private ContentHandler contentHandler;
  private LexicalHandler resultLexicalHandler;
  private DTDHandler dtdHandler;
  private XMLFilterImpl underlyingFilter;
  private LexicalHandler lexicalHandler;
  
  /**
   * Cannot be used; every instance needs an underlying filter.
   */
  private XMLPushFilterAdapter(){};
  
  /**
   * Creates an XMLPushFilter adapting the supplied underlyingFilter.
   * Lexical information, such as comments, is not processed.
   */
  public XMLPushFilterAdapter(XMLFilterImpl underlyingFilter) {
    this.underlyingFilter = underlyingFilter;
  }
  
  /**
   * Creates an XMLPushFilter adapting the supplied underlyingFilter, and processes lexical information
   * which it receives through the supplied lexicalHandler.
   */
  public XMLPushFilterAdapter(XMLFilterImpl underlyingFilter, LexicalHandler lexicalHandler) {
    this.underlyingFilter = underlyingFilter;
    this.lexicalHandler = lexicalHandler;
  }

  /**
   * Creates an XMLPushFilter adapting the supplied implementation of XMLFilterImpl2, and processes lexical 
   * information which it receives through the same filter.
   */
  public XMLPushFilterAdapter(XMLFilterImpl2 underlyingFilter) {
    this.underlyingFilter = underlyingFilter;
    // The XMLFilterImpl2 variant takes lexical events itself and forwards them through its own
    // lexical handler property.
    lexicalHandler = underlyingFilter;
  }

  /**
   * Returns the underlying XMLFilterImpl
   */
  public XMLFilterImpl getUnderlyingFilter() {
    return underlyingFilter;
  }
  
  /**
   * Set the Result to which the class will send output.
   * The method must be called before the setDocumentLocator method.
   * As a using an XMLPushFilterAdapter does not have the very efficient propagation of an
   * XMLPushFilter, use of a SAXResult with a transformerhandler is preferred.
   */
  public void setResult(Result result) {
    
    if (result == null) {
      throw new IllegalArgumentException("result must not be null");
    } else {
      this.result = result;
      // For a SAXResult the handlers are taken directly from it. For any other Result an identity
      // TransformerHandler is put between the pipe and the Result.
      if (this.result instanceof SAXResult) {
        contentHandler = ((SAXResult)this.result).getHandler();
        if (contentHandler == null) {
          // Cannot create a new TransformerHandler for an unknown transformer or stylesheet.
        }
        resultLexicalHandler = ((SAXResult)this.result).getLexicalHandler();
        // When no separate lexical handler is given, the content handler must also implement
        // LexicalHandler, or setResult fails with an Error.
        if (resultLexicalHandler == null) {
          if (contentHandler instanceof org.xml.sax.ext.LexicalHandler) {
            resultLexicalHandler = (org.xml.sax.ext.LexicalHandler)contentHandler;
          } else {
            throw new Error("Cannot determine Result lexicalHandler");
          }
        }
        if (contentHandler instanceof org.xml.sax.DTDHandler) {
          dtdHandler = (org.xml.sax.DTDHandler)contentHandler;
        }
      } else {
        // Other Results are served through an identity TransformerHandler
        javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
        javax.xml.transform.sax.SAXTransformerFactory stf = null;
        // The factory must support SAX transformer handlers, because the identity transform is fed
        // events.
        if (tf.getFeature(javax.xml.transform.sax.SAXTransformerFactory.FEATURE)) {
          stf = (javax.xml.transform.sax.SAXTransformerFactory)tf;
        } else {
          throw new Error("Transformer does not support SAX subtype");
        }
        javax.xml.transform.sax.TransformerHandler th = null;
        try {
          th = stf.newTransformerHandler();
          th.setResult(result);
          contentHandler = th;
          resultLexicalHandler = th;
          dtdHandler = th;
        } catch (javax.xml.transform.TransformerConfigurationException e) {
          throw new Error(e);
        }
      }
      // The output handlers are connected to the underlying filter, so events fed to this adapter
      // come out at the Result.
      if (underlyingFilter != null) {
        underlyingFilter.setContentHandler(contentHandler);
        underlyingFilter.setDTDHandler(dtdHandler);
      }
      // Only when lexical events are forwarded does the filter need a lexical handler property. A
      // plain XMLFilterImpl does not recognise that property; the supplied lexical handler then
      // takes the lexical events and the filter passes on none.
      if (lexicalHandler != null) {
          try {
            underlyingFilter.setProperty(XMLFilterImpl2.LEXICAL_HANDLER_PROPERTY, resultLexicalHandler);
          } catch (SAXNotSupportedException e) {
            // underlyingFilter must be a customised implementation of XMLFilterImpl
            throw new Error(e);
          } catch (SAXNotRecognizedException e) {
          }
      }
    }    
  }

  /**
   * Every content event goes to the underlying filter, which then passes it on to the Result
   * handlers set in setResult.
   */
  public final void startDocument() throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.startDocument();
    }
  }
  
  public final void setDocumentLocator(Locator locator) {
    if (underlyingFilter != null) {
      underlyingFilter.setDocumentLocator(locator);
    }
  }
  
  public final void endDocument() throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.endDocument();
    }
  }

  public final void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.startPrefixMapping(prefix, uri);
    }
  }
  
  public final void endPrefixMapping(String prefix) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.endPrefixMapping(prefix);
    }
  }
  
  public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.startElement(namespaceURI, localName, qName, atts);
    }
  }
  
  public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.endElement(namespaceURI, localName, qName);
    }
  }
  
  public final void characters(char[] chars, int start, int length) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.characters(chars, start, length);
    }
  }
  
  public final void ignorableWhitespace(char[] chars, int start, int length) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.ignorableWhitespace(chars, start, length);
    }
  }
  
  public final void processingInstruction(String target, String data) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.processingInstruction(target, data);
    }
  }
  
  public final void skippedEntity(String name) throws SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.skippedEntity(name);
    }
    
  }

  /**
   * Lexical events go to the supplied lexical handler, not to the underlying filter; with the
   * single-argument XMLFilterImpl constructor they are dropped.
   */
  public void comment(char[] chars, int start, int length) throws org.xml.sax.SAXException {
    if (lexicalHandler != null) {
      lexicalHandler.comment(chars, start, length);
    }
  }

  public void startDTD(String name, String publicId, String systemId) throws org.xml.sax.SAXException {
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

  public final void notationDecl(String name, String publicId, String systemId) throws org.xml.sax.SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.notationDecl(name, publicId, systemId);
    }
  }

  public final void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws org.xml.sax.SAXException {
    if (underlyingFilter != null) {
      underlyingFilter.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
  }
  
}
