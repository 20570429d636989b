/*
 * Checks the filters of the first delta format by running hand-built delta documents through
 * Chain.run. The helpers word, modified and SPACE build the lorsatia:word, PCDATAmodify and space
 * markup the output filters read, with a delta attribute of WFmodify, add or delete. The tests
 * cover merging runs of changes with and without OrphanedWordOutfilter, events that interrupt a
 * pending run, space normalisation, and the removal of delta markup.
 */
package com.lorsatia.pipe.filters;

import static com.lorsatia.pipe.Chain.NS;
import static com.lorsatia.pipe.Chain.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsatia.pipe.AncestorXMLFilter;

import org.junit.Test;

public class FiltersTest {

  /**
   * A null delta gives a word with no delta attribute, that is, an unchanged word.
   */
  private static String word(String delta, String text) {
    return "<lorsatia:word" + (delta == null ? "" : " lorsatia:delta='" + delta + "'") + ">" + text + "</lorsatia:word>";
  }

  private static String modified(String oldText, String newText) {
    return "<lorsatia:word lorsatia:delta='WFmodify'><lorsatia:PCDATAmodify><lorsatia:PCDATAold>" + oldText
        + "</lorsatia:PCDATAold><lorsatia:PCDATAnew>" + newText + "</lorsatia:PCDATAnew></lorsatia:PCDATAmodify></lorsatia:word>";
  }

  private static final String SPACE = "<lorsatia:space> </lorsatia:space>";

  @Test
  public void v1OutputChainMergesRunsWithOrAfterOrphanedWords() throws Exception {
    // "seven" has no delta and follows an added word: it is unchanged, and orphaned like "three"
    String delta = "<doc" + NS + " lorsatia:delta='WFmodify'><p lorsatia:delta='WFmodify'>" + modified("one", "One")
        + SPACE + modified("two", "Two") + SPACE + word(null, "three") + SPACE + modified("four", "Four") + SPACE
        + word("add", "six") + "<lorsatia:space lorsatia:delta='add'> </lorsatia:space>" + word(null, "seven") + SPACE
        + modified("eight", "Eight") + SPACE + word("delete", "nine") + "</p></doc>";
    String start = "<doc lorsatia:delta=\"WFmodify\"><p lorsatia:delta=\"WFmodify\">";
    // With OrphanedWordOutfilter first, the unchanged three and seven join the run, so the
    // paragraph becomes one PCDATAmodify. The old text has every word except the added six, and
    // the new text every word except the deleted nine.
    assertEquals(start + "<lorsatia:PCDATAmodify><lorsatia:PCDATAold>one two three four seven eight nine</lorsatia:PCDATAold>"
        + "<lorsatia:PCDATAnew>One Two three Four six seven Eight </lorsatia:PCDATAnew></lorsatia:PCDATAmodify></p></doc>",
        run(delta, new OrphanedWordOutfilter(), new WordByWordOutfilter1(), new WordByWordOutfilter2()));
    // Without OrphanedWordOutfilter, the unchanged three and seven stay outside and split the
    // paragraph into three runs.
    assertEquals(start + "<lorsatia:PCDATAmodify><lorsatia:PCDATAold>one two</lorsatia:PCDATAold>"
        + "<lorsatia:PCDATAnew>One Two</lorsatia:PCDATAnew></lorsatia:PCDATAmodify> three <lorsatia:PCDATAmodify>"
        + "<lorsatia:PCDATAold>four </lorsatia:PCDATAold><lorsatia:PCDATAnew>Four six </lorsatia:PCDATAnew>"
        + "</lorsatia:PCDATAmodify>seven <lorsatia:PCDATAmodify><lorsatia:PCDATAold>eight nine</lorsatia:PCDATAold>"
        + "<lorsatia:PCDATAnew>Eight </lorsatia:PCDATAnew></lorsatia:PCDATAmodify></p></doc>",
        run(delta, new WordByWordOutfilter1(), new WordByWordOutfilter2()));
    // the new text of a modified space among the orphaned words, and of a modified word after them, comes in
    // pieces around the entity
    String pieces = delta.replace("three</lorsatia:word>" + SPACE, "three</lorsatia:word>" + modified(" ", "-&amp;-")
        .replace("word", "space")).replace(">Four<", ">F&amp;our<");
    // The entity reference splits the new text into several character events; the merged new text
    // must still join them in order.
    assertTrue(run(pieces, new OrphanedWordOutfilter(), new WordByWordOutfilter1(), new WordByWordOutfilter2())
        .contains("<lorsatia:PCDATAnew>One Two three-&amp;-F&amp;our six seven Eight </lorsatia:PCDATAnew>"));
  }

  @Test
  public void outfilter2WritesPendingRunAndTextBeforeADeclarationOrInstruction() throws Exception {
    String modify = "<lorsatia:PCDATAmodify><lorsatia:PCDATAold>a</lorsatia:PCDATAold><lorsatia:PCDATAnew>b</lorsatia:PCDATAnew>"
        + "</lorsatia:PCDATAmodify>";
    // Processing instructions between runs must be written in place, after any pending text and
    // run; the expected output is the input with only the namespace declaration removed.
    assertEquals("<doc><p>c<?pi x?>" + modify + "<?pi y?>" + modify + "<x:b xmlns:x=\"urn:x\">t</x:b></p></doc>",
        run("<doc" + NS + "><p>c<?pi x?>" + modify + "<?pi y?>" + modify + "<x:b xmlns:x='urn:x'>t</x:b></p></doc>",
        new WordByWordOutfilter2()));
  }

  @Test
  public void normalizeSpaceCollapsesTextAndAttributesUnlessPreservedOrOff() throws Exception {
    // Expected: attribute values are trimmed and inner runs of spaces collapsed to one. Element
    // text collapses to single spaces but keeps one at each end. xml:space preserve leaves text as
    // it is, and the processing instruction is dropped.
    String doc = "<doc a='  x   y '><p>  a \n\t b  </p><pre xml:space='preserve'>  c  </pre><?pi x?></doc>";
    assertEquals("<doc a=\"x y\"><p> a b </p><pre xml:space=\"preserve\">  c  </pre></doc>", run(doc, new NormalizeSpace()));
    NormalizeSpace keepAttributes = new NormalizeSpace();
    // Takes the string false and turns off only attribute normalisation; text is still collapsed.
    keepAttributes.setnormalizeAttValues("false");
    assertEquals("<doc a=\"  x   y \"><p> a b </p><pre xml:space=\"preserve\">  c  </pre></doc>", run(doc, keepAttributes));
    // A comment between text pieces is kept, and the single spaces around it stay.
    assertEquals("<p>a <!--c--> b</p>", run("<p>a <!--c--> b</p>", new NormalizeSpace()));
  }

  @Test
  public void cleanHouseDropsDeltaMarkupAndEndsOtherLorsatiaElementsInTheirNamespace() throws Exception {
    // The expected output drops the lorsatia:word element with its text and every delta attribute,
    // but keeps dx:note with its own namespace and attribute.
    String doc = "<doc" + NS + " xmlns:dx='http://www.lorsatia.com/ns/other' lorsatia:delta='WFmodify'>"
        + "<lorsatia:word>a</lorsatia:word><dx:note k='1'>n</dx:note><p lorsatia:delta='add'>b</p></doc>";
    // AncestorXMLFilter refuses an end tag whose namespace differs from its start tag
    assertEquals("<doc xmlns:dx=\"http://www.lorsatia.com/ns/other\"><dx:note k=\"1\">n</dx:note><p>b</p></doc>",
        run(doc, new CleanHouse(), new AncestorXMLFilter()));
  }
}
