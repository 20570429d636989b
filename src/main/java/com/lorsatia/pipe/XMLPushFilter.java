package com.lorsatia.pipe;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Allows a filter which is fed SAX events to produce output directly to an OutputStream (or other Result)
 * without having to set up its own internal receiver/pipe/filter configuration, saving resources.
 * You can wrap an arbitrary SAX2 filter using the XMLPushFilterAdapter class.
 * 
 */
public interface XMLPushFilter extends ContentHandler, LexicalHandler, DTDHandler {
  
  /**
   * Set the Result to which the class will send output.
   * Once set the Result should not be modified until after the filter is finished with.
   * The method must be called before the setDocumentLocator method.
   */
  public void setResult(Result result);
  
}
