/*
 * Base for a push-style stage that takes SAX events and writes them straight to a JAXP Result.
 * setResult chooses the downstream handlers once. A SAXResult supplies its own handlers, and any
 * other Result gets an identity TransformerHandler that writes into it. Each event method then
 * forwards to the matching handler when one is set and drops the event otherwise, so a subclass
 * that overrides an event can call the inherited method to pass it on. setResult must come before
 * any event, the locator included, or those events are lost.
 */
package com.lorsatia.pipe;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Implements a filter which is fed SAX events and produces output directly to an OutputStream (or other Result)
 * without having to set up its own internal receiver/pipe/filter configuration, saving resources.
 * An extending class should implement the characters, end/start document and end/start element methods.
 * 
 */
public abstract class XMLPushFilterImpl implements XMLPushFilter {

  /**
   * Kept once setResult has run; events go out through the handler fields below.
   */
  private Result result;
  /**
   * All three handlers are null until setResult runs, and each can stay null afterwards if the
   * Result provides no handler of that kind.
   */
  private ContentHandler contentHandler;
  private LexicalHandler lexicalHandler;
  private DTDHandler dtdHandler;
  
  /**
   * Set the Result to which the class will send output.
   * The method must be called before the setDocumentLocator method.
   */
  public void setResult(Result result) {
   
    if (result == null) {
      throw new IllegalArgumentException("result must not be null");
    } else {
      this.result = result;
      // For a SAXResult the caller's handler is used as it is, and no transformer is created.
      if (this.result instanceof SAXResult) {
        contentHandler = ((SAXResult)this.result).getHandler();
        if (contentHandler == null) {
        }
        lexicalHandler = ((SAXResult)this.result).getLexicalHandler();
        // A SAXResult with no separate lexical handler falls back to its content handler when that
        // also implements LexicalHandler, as a TransformerHandler does; otherwise lexical events
        // are dropped.
        if (lexicalHandler == null) {
          if (contentHandler instanceof org.xml.sax.ext.LexicalHandler) {
            lexicalHandler = (org.xml.sax.ext.LexicalHandler)contentHandler;
          }
        }
        if (contentHandler instanceof org.xml.sax.DTDHandler) {
          dtdHandler = (org.xml.sax.DTDHandler)contentHandler;
        }
      } else {
        // Any other Result, such as a StreamResult or DOMResult, is fed through a
        // TransformerHandler made without a stylesheet, which copies events to the Result
        // unchanged and serves as content, lexical and DTD handler at once.
        javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
        javax.xml.transform.sax.SAXTransformerFactory stf = null;
        if (tf.getFeature(javax.xml.transform.sax.SAXTransformerFactory.FEATURE)) {
          stf = (javax.xml.transform.sax.SAXTransformerFactory)tf;
        }
        javax.xml.transform.sax.TransformerHandler th = null;
        try {
          th = stf.newTransformerHandler();
          th.setResult(result);
          contentHandler = th;
          lexicalHandler = th;
          dtdHandler = th;
        } catch (javax.xml.transform.TransformerConfigurationException e) {
          // On failure the handlers stay unset and events are dropped.
        }
      }
    }
  }
  
  /**
   * The locator reaches the output only if setResult has already chosen a content handler, which
   * is why setResult must be called first.
   */
  public void setDocumentLocator(Locator locator) {
    if (contentHandler != null) {
      contentHandler.setDocumentLocator(locator);
    }
  }
  
  public void startDocument() throws SAXException {
    if (contentHandler != null) {
      contentHandler.startDocument();
    }
  }
  
  public void endDocument() throws SAXException {
    if (contentHandler != null) {
      contentHandler.endDocument();
    }
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (contentHandler != null) {
      contentHandler.startPrefixMapping(prefix, uri);
    }
  }
  
  public void endPrefixMapping(String prefix) throws SAXException {
    if (contentHandler != null) {
      contentHandler.endPrefixMapping(prefix);
    }
  }
  
  /**
   * The attributes are forwarded as received, without a copy, so downstream they are valid only
   * during this call.
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    if (contentHandler != null) {
      contentHandler.startElement(namespaceURI, localName, qName, atts);
    }
  }
  
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (contentHandler != null) {
      contentHandler.endElement(namespaceURI, localName, qName);
    }
  }
  
  public void characters(char[] chars, int start, int length) throws SAXException {
    if (contentHandler != null) {
      contentHandler.characters(chars, start, length);
    }
  }
  
  public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException {
    if (contentHandler != null) {
      contentHandler.ignorableWhitespace(chars, start, length);
    }
  }
  
  public void processingInstruction(String target, String data) throws SAXException {
    if (contentHandler != null) {
      contentHandler.processingInstruction(target, data);
    }
  }
  
  public void skippedEntity(String name) throws SAXException {
    if (contentHandler != null) {
      contentHandler.skippedEntity(name);
    }
    
  }

  /**
   * Lexical events go to the lexical handler, which for a SAXResult may be a different object from
   * the content handler.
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

  /**
   * DTD events need a DTDHandler; with a SAXResult whose content handler does not implement it,
   * they are dropped.
   */
  public void notationDecl(String name, String publicId, String systemId) throws org.xml.sax.SAXException {
    if (dtdHandler != null) {
      dtdHandler.notationDecl(name, publicId, systemId);
    }
  }

  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws org.xml.sax.SAXException {
    if (dtdHandler != null) {
      dtdHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
  }
  
}
