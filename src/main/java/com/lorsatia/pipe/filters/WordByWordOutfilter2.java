package com.lorsatia.pipe.filters;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * SAXFilter which converts from the word-by-word intermediate format back into
 * PCDATAmodify elements.
 * 
 * The contents of the PCDATAold and PCDATAnew elements of neighbouring
 * PCDATAmodify elements (separated by nothing or by a single space) are
 * collected and output as one lorsatia:PCDATAmodify element holding a
 * lorsatia:PCDATAold and a lorsatia:PCDATAnew element.
 * 
 * The xmlns: attributes of all other elements are removed.
 */
public final class WordByWordOutfilter2 extends XMLFilterImpl {

  // the prefix used in dxml and here...    
  static String DXML_PREFIX = "lorsatia";
  
  static String PCDATA_MODIFY_LOCAL = "PCDATAmodify";
  static String PCDATA_MODIFY = DXML_PREFIX + ":" + PCDATA_MODIFY_LOCAL;    
  
  static String PCDATA_OLD_LOCAL = "PCDATAold";
  static String PCDATA_OLD = DXML_PREFIX + ":" + PCDATA_OLD_LOCAL;
  
  static String PCDATA_NEW_LOCAL = "PCDATAnew";
  static String PCDATA_NEW = DXML_PREFIX + ":" + PCDATA_NEW_LOCAL;

  static String LORSATIA_NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  
  /**
   * Both flags are set by PCDATAold/PCDATAnew start tags and cleared by their end tags; while
   * either is set, characters go into pcdataOld or pcdataNew instead of downstream.
   */
  boolean isPcdataOld  = false;
  boolean isPcdataNew  = false;
  /**
   * False from the start of a PCDATAmodify until outputStrings writes the merged element; while
   * false, text between runs is held in tempString so a following run can absorb it.
   */
  boolean pcdataStringsEmpty = true;
  String  pcdataOld = new String();
  String  pcdataNew = new String();
  /**
   * Text outside any run is buffered here and flushed before every other event, so adjacent
   * characters calls reach the next filter as one call and keep document order.
   */
  String  characters = "";
  boolean tempStringEmpty = true;
  String  tempString = new String();
  
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (characters.length() > 0) {
      outputCharacters();
    }
    // The mapping belongs to the element that follows, so a pending run is written before it.
    outputPending();
    super.startPrefixMapping(prefix, uri);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    if (characters.length() > 0) {
      outputCharacters();
    }
    // Text and runs before the instruction are written before it, to keep document order.
    outputPending();
    super.processingInstruction(target, data);
  }
  
  /**
   * Collects the PCDATAmodify sections, and outputs the full PCDATAmodify tag
   * sequence using the saved details (old & new) when another element starts.
   */
  public void startElement(String u, String l, String q, Attributes a) throws SAXException {  
    if (characters.length() > 0) {
      outputCharacters();
    }
    if (q.equals(PCDATA_MODIFY)) {  // Start of run (PCDATAmodify)
      if (!tempStringEmpty) {
        // A single space between two runs is folded into both the old and new text, so "a b"
        // changed word by word comes out as one PCDATAmodify rather than two.
        if (tempString.equals(" ")) {
          pcdataOld = pcdataOld.concat(tempString);
          pcdataNew = pcdataNew.concat(tempString);
          tempString = ""; // reset tempString
          tempStringEmpty = true;
        } else {
          // Any other separating text ends the pending run: it is written first, then the
          // separator, then collection starts afresh for this run.
          outputStrings();
          super.characters(tempString.toCharArray(), 0, tempString.length());
          tempString = ""; // reset tempString
          tempStringEmpty = true;
        }
      }
      pcdataStringsEmpty = false;
    } else {
      if (q.equals(PCDATA_OLD)) {  // 'A' Value/Section
        isPcdataOld = true;
      } else if  (q.equals(PCDATA_NEW)) { // 'B' Value/Section
        isPcdataNew = true;
      } else { // Other elements...
        // Any other element ends the current run, so the merged PCDATAmodify must be written
        // before this start tag to keep order.
        if (!pcdataStringsEmpty) { // A word element within the PCDATAmodify section.
          outputStrings();
        }

        if (!tempStringEmpty) {
          super.characters(tempString.toCharArray(), 0, tempString.length());
          tempString = ""; // reset tempString
          tempStringEmpty = true;
        }
        
        // pass the attributes on without their xmlns: declarations
        AttributesImpl aImpl = new AttributesImpl(a); // guaranteed copy
        // Iterates backwards so removing an attribute does not shift the indexes still to be
        // visited.
        for (int i=a.getLength()-1; i >= 0; i--) {
          String f = aImpl.getQName(i);
          if (f.startsWith("xmlns:")) {
            aImpl.removeAttribute(i);
          } 
        }
      
        super.startElement(u, l, q, aImpl);
      }
    }
  }
  
  public void endElement(String u, String l, String q) throws SAXException {
    if (characters.length() > 0) {
      outputCharacters();
    }
    if (q.equals(PCDATA_OLD)) { // end of 'A' Value/Section
      isPcdataOld = false;
    } else if (q.equals(PCDATA_NEW)) { // end of 'B' Value/Section
      isPcdataNew = false;
    } else if (q.equals(PCDATA_MODIFY)) {  // End of run (PCDATAmodify)
      // don't do anything.
    } else { // output this element
      outputPending();
      super.endElement(u, l, q);
    }
  }
    
  public void characters(char[] ch, int start, int length) throws SAXException {    
    if (isPcdataOld) { // collect the characters of the deleted/'A' pcdata
      pcdataOld = pcdataOld.concat(String.copyValueOf(ch, start, length));
    } else if (isPcdataNew) { // collect the characters of the inserted/'B' pcdata
      pcdataNew = pcdataNew.concat(String.copyValueOf(ch, start, length));
    } else { // we collect the characters and store in a string       
      // Text after a run is held back because it may be a lone space joining the next run.
      if (!pcdataStringsEmpty) {
        tempString = tempString.concat(String.copyValueOf(ch, start, length));
        tempStringEmpty = false;
      } else {        
        characters += new String( ch, start, length );
      }
    }
  }
  
  private void outputStrings() throws SAXException {
    // A trailing single space is folded into the run instead of being written after it.
    if (tempString.equals(" ")) {
      pcdataOld = pcdataOld.concat(tempString);
      pcdataNew = pcdataNew.concat(tempString);
      tempString = ""; // reset tempString
      tempStringEmpty = true;
    }
    // The PCDATAold and PCDATAnew children are always written, even when empty, so each
    // PCDATAmodify keeps both children.
    super.startElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY, new AttributesImpl());
    super.startElement(LORSATIA_NS, PCDATA_OLD_LOCAL,    PCDATA_OLD,    new AttributesImpl());
    if (pcdataOld.length() != 0) {
      super.characters(pcdataOld.toCharArray(), 0, pcdataOld.length());
    }
    super.endElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD);
    super.startElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW, new AttributesImpl());
    if (pcdataNew.length() != 0) {
      super.characters(pcdataNew.toCharArray(), 0, pcdataNew.length());
    }
    super.endElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW);
    super.endElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY);
    
    // reset the variables used to store the last known
    // old/new pcdata.
    pcdataOld = "";
    pcdataNew = "";
    pcdataStringsEmpty = true;
  }

  /** Writes a pending run and the text held after it. */
  private void outputPending() throws SAXException {
    if (!pcdataStringsEmpty) {
      outputStrings();
    }
    if (!tempStringEmpty) {
      super.characters(tempString.toCharArray(), 0, tempString.length());
      tempString = ""; // reset tempString
      tempStringEmpty = true;
    }
  }

  private void outputCharacters()throws SAXException{
    char [] chars = characters.toCharArray();
    super.characters( chars, 0, chars.length );
    characters = "";
  }
}
