/*
 * Checks the word-by-word filters of the deltaV2 format through Chain.run. WordInfilter splits
 * text into word, space and punctuation elements. The output chain of OrphanedWordOutfilter,
 * WordSpaceFixup and WordOutfilter merges changes into one textGroup. The tests also cover the
 * errors raised for bad limits and for a changes-only delta. The helpers mark unchanged markup
 * A=B, one side only A or B, and a changed word A!=B.
 */
package com.lorsatia.pipe.filters.dx2.wbw;

import static com.lorsatia.pipe.Chain.NS;
import static com.lorsatia.pipe.Chain.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.xml.transform.TransformerException;

import org.junit.Test;
import org.xml.sax.SAXException;

public class WordFiltersTest {

  private static String word(String delta, String text) {
    return "<lorsatia:word lorsatia:deltaV2='" + delta + "'>" + text + "</lorsatia:word>";
  }

  private static String modified(String a, String b) {
    return "<lorsatia:word lorsatia:deltaV2='A!=B'><lorsatia:textGroup lorsatia:deltaV2='A!=B'>"
        + "<lorsatia:text lorsatia:deltaV2='A'>" + a + "</lorsatia:text>"
        + "<lorsatia:text lorsatia:deltaV2='B'>" + b + "</lorsatia:text></lorsatia:textGroup></lorsatia:word>";
  }

  private static String space(String delta) {
    return "<lorsatia:space lorsatia:deltaV2='" + delta + "'> </lorsatia:space>";
  }

  @Test
  public void infilterWrapsTokensHonouringSpaceWordByWordAndPunctuation() throws Exception {
    // The first paragraph splits at spaces, keeping punctuation inside its words and a run of two
    // spaces as one space element. xml:space preserve and word-by-word false leave text untouched.
    // A punctuation attribute lists the characters split out into punctuation elements.
    String out = run("<doc" + NS + "><p>Hi,  you!</p><pre xml:space='preserve'>a  b</pre>"
        + "<p lorsatia:word-by-word='false'>c d</p><p lorsatia:punctuation=', !'>Hi, you!</p></doc>", new WordInfilter());
    assertEquals("<doc><p><lorsatia:word>Hi,</lorsatia:word><lorsatia:space>  </lorsatia:space>"
        + "<lorsatia:word>you!</lorsatia:word></p><pre xml:space=\"preserve\">a  b</pre>"
        + "<p lorsatia:word-by-word=\"false\">c d</p><p lorsatia:punctuation=\", !\"><lorsatia:word>Hi</lorsatia:word>"
        + "<lorsatia:punctuation>,</lorsatia:punctuation><lorsatia:space> </lorsatia:space>"
        + "<lorsatia:word>you</lorsatia:word><lorsatia:punctuation>!</lorsatia:punctuation></p></doc>", out);

    WordInfilter characters = new WordInfilter();
    // In character-by-character mode, each non-space character becomes its own word.
    characters.setisCharacterByCharacter(true);
    assertEquals("<doc><lorsatia:word>a</lorsatia:word><lorsatia:word>b</lorsatia:word>"
        + "<lorsatia:space> </lorsatia:space><lorsatia:word>c</lorsatia:word></doc>", run("<doc>ab c</doc>", characters));
    // A processing instruction or a comment ends the current word.
    assertEquals("<doc><lorsatia:word>a</lorsatia:word><?pi x?><lorsatia:word>b</lorsatia:word><!--c--></doc>",
        run("<doc>a<?pi x?>b<!--c--></doc>", new WordInfilter()));
  }

  @Test
  public void deltaV2ChainMergesChangesAndOrphanedWordsIntoOneTextGroup() throws Exception {
    // "three" is one unchanged word among five changed ones, so it is orphaned; "caf&e" comes in pieces
    String delta = "<doc" + NS + " lorsatia:deltaV2='A!=B'><p lorsatia:deltaV2='A!=B'>" + modified("one", "One")
        + space("A=B") + modified("two", "Two") + space("A=B") + word("A=B", "three") + space("A=B")
        + modified("four", "Four") + space("A=B") + word("A", "five") + space("A") + word("B", "six")
        + space("A=B") + word("A=B", "caf&amp;e") + "</p></doc>";
    // Expected: the A text gathers every A-side word and space, the B text every B-side word, and
    // the orphaned three appears in both. caf&amp;e, after the last change, stays outside the
    // group with its pieces joined.
    String out = run(delta, new OrphanedWordOutfilter(), new WordSpaceFixup(), new WordOutfilter());
    assertEquals("<doc lorsatia:deltaV2=\"A!=B\"><p lorsatia:deltaV2=\"A!=B\"><lorsatia:textGroup lorsatia:deltaV2=\"A!=B\">"
        + "<lorsatia:text lorsatia:deltaV2=\"A\">one two three four five </lorsatia:text>"
        + "<lorsatia:text lorsatia:deltaV2=\"B\">One Two three Four six</lorsatia:text></lorsatia:textGroup>"
        + " caf&amp;e</p></doc>", out);
  }

  @Test
  public void badLimitsAndChangesOnlyDeltaGiveSAXException() throws Exception {
    try {
      // Non-numeric limits are refused at set time with a SAXException wrapping the
      // NumberFormatException.
      new OrphanedWordOutfilter().setorphanedLengthLimit("x");
      fail();
    } catch (SAXException e) {
      assertTrue(e.getCause() instanceof NumberFormatException);
    }
    try {
      new OrphanedWordOutfilter().setorphanedThresholdPercentage("x");
      fail();
    } catch (SAXException e) {
      assertTrue(e.getCause() instanceof NumberFormatException);
    }
    try {
      // A changes-only content type makes WordOutfilter fail with IllegalDeltaTypeException, which
      // reaches the test two causes deep under the TransformerException thrown by Chain.run's
      // transform.
      run("<doc" + NS + " lorsatia:deltaV2='A!=B' lorsatia:content-type='changes-only'/>", new WordOutfilter());
      fail();
    } catch (TransformerException e) {
      assertTrue(e.getCause().getCause() instanceof IllegalDeltaTypeException);
    }
  }
}
