package com.lorsatia.pipe.filters;

import static com.lorsatia.pipe.filters.WordByWordOutfilter2.*;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * SAXFilter which removes the lorsatia:word, lorsatia:space and
 * lorsatia:punctuation elements of the word-by-word intermediate format.
 * 
 * An unchanged token becomes its text, a WFmodify token passes its
 * PCDATAmodify on, an added token becomes a PCDATAmodify with an empty
 * PCDATAold and a deleted one a PCDATAmodify with an empty PCDATAnew.
 * WordByWordOutfilter2 then merges the neighbouring PCDATAmodify elements.
 */
public final class WordByWordOutfilter1 extends XMLFilterImpl {

  // the PCDATAmodify names and the namespace are WordByWordOutfilter2's
  static String DELTA_LOCAL = "delta";
  /**
   * Deltas are compared with equals, so the match is case-sensitive; "Add" is not matched.
   */
  static String ADD = "add";
  static String DELETE = "delete";

  /**
   * The delta of the token being read, null outside a token.
   */
  String tokenDelta = null;
  StringBuffer tokenText = new StringBuffer();

  /**
   * Only these three local names in LORSATIA_NS are tokens; any other element passes through.
   */
  private boolean isToken(String u, String l) {
    return u.equals(LORSATIA_NS) && (l.equals("word") || l.equals("space") || l.equals("punctuation"));
  }

  public void startElement(String u, String l, String q, Attributes a) throws SAXException {
    if (isToken(u, l)) {
      // The delta is null when the attribute is absent, and then the token's text passes straight
      // through.
      tokenDelta = a.getValue(LORSATIA_NS, DELTA_LOCAL);
      // The buffer is cleared at each token start, so text never carries over from the previous
      // token.
      tokenText.setLength(0);
    } else {
      super.startElement(u, l, q, a);
    }
  }

  public void endElement(String u, String l, String q) throws SAXException {
    if (isToken(u, l)) {
      // Unchanged, WFmodify or missing deltas emit nothing here. Their text, or the PCDATAmodify
      // they hold, already went through.
      if (ADD.equals(tokenDelta)) {
        // For example, an added "bold" becomes a PCDATAold with no text and a PCDATAnew of "bold".
        outputModify("", tokenText.toString());
      } else if (DELETE.equals(tokenDelta)) {
        outputModify(tokenText.toString(), "");
      }
      // Clearing the delta lets text after the end tag pass through again.
      tokenDelta = null;
    } else {
      super.endElement(u, l, q);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    // the text of an added or deleted token is held until its end tag
    if (ADD.equals(tokenDelta) || DELETE.equals(tokenDelta)) {
      tokenText.append(ch, start, length);
    } else {
      super.characters(ch, start, length);
    }
  }

  private void outputModify(String pcdataOld, String pcdataNew) throws SAXException {
    // Each element gets a fresh empty AttributesImpl, so nothing is shared between the emitted
    // elements.
    super.startElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY, new AttributesImpl());
    super.startElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD, new AttributesImpl());
    // An empty side still emits its element, with a characters call of length 0.
    super.characters(pcdataOld.toCharArray(), 0, pcdataOld.length());
    super.endElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD);
    super.startElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW, new AttributesImpl());
    super.characters(pcdataNew.toCharArray(), 0, pcdataNew.length());
    super.endElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW);
    super.endElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY);
  }
}
