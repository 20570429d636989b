/*
 * A SAX XMLReader that holds a reader and an input for each of two documents. parse hands both to
 * a ComparisonEngine and sends the result, as SAX events through a SAXResult, to the content
 * handler. The constructor installs an ErrorRelay on the engine, so engine errors reach this
 * object's ErrorHandler. Features and properties are delegated to the engine, and an
 * UnknownFeatureException becomes a SAXNotRecognizedException. The entity resolver and DTD handler
 * are stored and returned but not passed to the readers.
 */
package com.lorsatia.api;

import java.io.IOException;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XMLReader that reads two inputs, compares them with the given engine
 * and sends the result to its content handler.
 */

class DualSourceParser implements DualSourceReader {

  /**
   * Either reader left null is replaced in parse by a new JAXP SAX reader.
   */
  private XMLReader sourceReader;
  private InputSource source ;
  private XMLReader otherReader;
  private InputSource otherSource;
  private ComparisonEngine engine;
  private ContentHandler contentHandler;
  private EntityResolver entityResolver = null;
  private DTDHandler dtdHandler = null;
  private ErrorHandler errorHandler = null;
  
  /**
   * Message texts read by index: 0 for missing inputs, 1 for reader creation failure, 2 for
   * unknown properties and 3 for unknown features.
   */
  private static final String[] MESSAGES = {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};

  /**
   * Installing the ErrorRelay replaces any listener already set on the engine.
   */
  DualSourceParser(ComparisonEngine engine)
  {
    this.engine = engine;
    engine.setErrorListener(new ErrorRelay(this));
  }

  public XMLReader getSourceReader()
  {
    return this.sourceReader;
  }

  public void setSourceReader(XMLReader reader)
  {
    this.sourceReader = reader;
  }

  public InputSource getSource()
  {
    return this.source;
  }

  public void setSource(InputSource inputSource)
  {
    this.source = inputSource;
  }

  public XMLReader getOtherReader()
  {
    return this.otherReader;
  }

  public void setOtherReader(XMLReader secondReader)
  {
    otherReader = secondReader;
  }

  public InputSource getOtherSource()
  {
    return this.otherSource;
  }

  public void setOtherSource(InputSource otherSource)
  {
    this.otherSource = otherSource;
  }

  public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException
  {
    try
    {
      // A known name returns from inside the try; only an unknown one reaches the throw after the
      // empty catch.
      return this.engine.getFeature(name);
    }
    catch (UnknownFeatureException ex)
    {
    }throw new SAXNotRecognizedException(new StringBuffer().append(MESSAGES[3]).append(name).append("").toString());
  }

  public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException
  {
    try
    {
      this.engine.setFeature(name, value);
    }
    catch (UnknownFeatureException ex)
    {
      throw new SAXNotRecognizedException(new StringBuffer().append(MESSAGES[3]).append(name).append("").toString());
    }
  }

  /**
   * The engine's getProperty throws for every name, so every non-null name ends in
   * SAXNotRecognizedException. A null name's IllegalArgumentException passes through unchanged.
   */
  public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException
  {
    try
    {
      return this.engine.getProperty(name);
    }
    catch (UnknownFeatureException ex)
    {
    }throw new SAXNotRecognizedException(new StringBuffer().append(MESSAGES[2]).append(name).append("").toString());
  }

  /**
   * Delegates to the engine, which stores the pair unless the name is reserved.
   */
  public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException
  {
    try
    {
      this.engine.setProperty(name, value);
    }
    catch (UnknownFeatureException ex)
    {
      throw new SAXNotRecognizedException(new StringBuffer().append(MESSAGES[2]).append(name).append("").toString());
    }
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    this.entityResolver = resolver;
  }

  public EntityResolver getEntityResolver()
  {
    return this.entityResolver;
  }

  public void setDTDHandler(DTDHandler handler)
  {
    this.dtdHandler = handler;
  }

  public DTDHandler getDTDHandler()
  {
    return this.dtdHandler;
  }

  public void setContentHandler(ContentHandler handler)
  {
    this.contentHandler = handler;
  }

  public ContentHandler getContentHandler()
  {
    return this.contentHandler;
  }

  public void setErrorHandler(ErrorHandler handler)
  {
    this.errorHandler = handler;
  }

  public ErrorHandler getErrorHandler()
  {
    return this.errorHandler;
  }

  /**
   * Replaces the ErrorRelay, so engine errors stop reaching this object's SAX ErrorHandler.
   */
  public void setErrorListener(ErrorListener2 listener)
  {
    this.engine.setErrorListener(listener);
  }

  public void parse(InputSource inputSource) throws IOException, SAXException
  {
      // A DefaultHandler is installed before anything can fail, so every later path can report.
      // Its fatalError throws the exception it receives, and its error and warning do nothing.
      if (this.errorHandler == null) {
          this.errorHandler = new DefaultHandler();
      }

      // A new reader is created only when none was set; creation errors are wrapped in a
      // SAXParseException with line and column 0, reported as fatal and thrown.
      if (this.sourceReader == null) {
          try {
              this.sourceReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
          } catch (Exception ex) {
              SAXParseException parseException = new SAXParseException(MESSAGES[1]
              , source.getPublicId()
              , source.getSystemId()
              , 0
              , 0
              , ex);
              parseException.initCause(ex);
              errorHandler.fatalError(parseException);
              throw parseException;
          }
      }

      if (this.otherReader == null) {
          try {
              this.otherReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
          } catch (Exception ex) {
              SAXParseException parseException = new SAXParseException(MESSAGES[1]
              , otherSource.getPublicId()
              , otherSource.getSystemId()
              , 0
              , 0
              , ex);
              parseException.initCause(ex);
              errorHandler.fatalError(parseException);
              throw parseException;
          }
      }

      // Both inputs must be set through setSource and setOtherSource; this is checked after the
      // readers exist and before the engine runs.
      if ((this.source == null) || (this.otherSource == null)) {
          throw new SAXException(MESSAGES[0]);
      }
      // The first pair becomes the engine's first Source and the second pair its second; the
      // content handler is read at this moment.
      try {
          this.engine.compare(new SAXSource(this.sourceReader
          , this.source)
          , new SAXSource(this.otherReader
          , this.otherSource)
          , new SAXResult(getContentHandler()));
      } catch (ProcessingException ex) {
          // Three outcomes: with no cause, the ProcessingException is wrapped; a SAXParseException
          // cause is reported and rethrown as it is; any other cause is wrapped too. Each is
          // reported as fatal before it is thrown.
          Throwable cause = ex.getCause();
          if (cause == null) {
              SAXParseException parseException = new SAXParseException(ex.getMessage()
              , null
              , ex);
              parseException.initCause(ex);
              this.errorHandler.fatalError(parseException);
              throw parseException;
          }
          if ((cause instanceof SAXParseException)) {
              this.errorHandler.fatalError((SAXParseException) cause);
              throw ((SAXParseException) cause);
          }
          SAXParseException parseException = new SAXParseException(ex.getMessage()
          , null
          , ex);
          parseException.initCause(ex);
          this.errorHandler.fatalError(parseException);
          throw parseException;
      }

  }

  /**
   * Wraps the system id in an InputSource and takes the same path as parse(InputSource).
   */
  public void parse(String systemId) throws IOException, SAXException
  {
    parse(new InputSource(systemId));
  }

  /**
   * Gives ErrorRelay access to the private handler field. It returns whatever is set at call time,
   * which is null before setErrorHandler or parse.
   */
  static ErrorHandler errorHandlerOf(DualSourceParser parser)
  {
    return parser.errorHandler;
  }

	/**
	 * Same scheme as the other classes' helpers, but with this class's own single-character key.
	 */
	private static char[] decodeChars(String obfuscated) {
		char[] chars = obfuscated.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x7C);
		}
		return chars;
	}

	/**
	 * Each char is XORed with one of five keys cycling by index modulo 5, and the result is
	 * interned.
	 */
	private static String decodeString(char[] chars) {
		int len = chars.length, i = 0;
		while (i < len) {
			int k = 0;
			switch (i % 5) {
			case 0:
				k = 98;
				break;
			case 1:
				k = 117;
				break;
			case 2:
				k = 33;
				break;
			case 3:
				k = 86;
				break;
			default:
				k = 124;
				break;
			}
			chars[i] = (char) (chars[i++] ^ k);
		}
		return new String(chars).intern();
	}
}
