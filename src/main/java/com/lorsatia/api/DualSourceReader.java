package com.lorsatia.api;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An {@link org.xml.sax.XMLReader XMLReader} that compares two inputs,
 * each read by its own parser, and passes the result to its
 * {@link org.xml.sax.ContentHandler ContentHandler}.
 */

public interface DualSourceReader extends org.xml.sax.XMLReader {

  /**
   * Returns the parser for the first input.
   * 
   * @return              the parser for the first input
   * @see                 #setSourceReader(XMLReader)
   */
  XMLReader getSourceReader();

  /**
   * Sets the parser for the first input.
   * 
   * @param   source      the parser for the first input
   * @see                 #getSourceReader()
   */
  void setSourceReader(XMLReader source);

  /**
   * Returns the first input.
   * 
   * @return the first input
   */
  InputSource getSource();

  /**
   * Sets the first input.
   * 
   * @see              org.xml.sax.InputSource
   * @param source the first input
   */
  void setSource(InputSource source);

  /**
   * Returns the parser for the second input.
   * 
   * @return          the parser for the second input
   * @see             #setOtherReader(XMLReader)
   */
  public XMLReader getOtherReader();

  public void setOtherReader(XMLReader parser);

  public InputSource getOtherSource();
  
  public void setOtherSource(InputSource source);

  /**
   * Sets the ErrorListener that is notified of problems.
   * 
   * @param   errorListener
   *                  the ErrorListener to be notified of problems
   * @see             ErrorListener2
   */
  void setErrorListener(ErrorListener2 errorListener);

}
