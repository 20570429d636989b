/*
 * Parses a small document through TreeBuildingHandler into a minimal AbstractTree and records
 * getDepth at each start tag, checking that depth counts the open ancestors and is back to 0 once
 * the root closes.
 */
package com.lorsatia.core.sax;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SaxTreeTest {

  /** A tree whose element names need no string tables (no ComparisonContext can be built here). */
  private static class Tree extends AbstractTree {
    Tree() { super(null); }
    /**
     * Every name is stored as entry 0, so no name table is needed.
     */
    @Override
    public void addName(String name) { addEntry(0); }
  }

  @Test
  public void depthFollowsTheNestingOfElements() throws Exception {
    final List<Integer> depths = new ArrayList<Integer>();
    TreeBuildingHandler handler = new TreeBuildingHandler(null, new Tree()) {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts)
          throws SAXException {
        // Read before super.startElement, so it counts the elements still open around the new one:
        // 0 for r, 1 for a, b and d, 2 for c.
        depths.add(getDepth());
        super.startElement(uri, localName, qName, atts);
      }
    };
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.newSAXParser().parse(new InputSource(new StringReader("<r><a/><b><c/></b><d/></r>")), handler);
    assertEquals("[0, 1, 1, 2, 1]", depths.toString());
    assertEquals(0, handler.getDepth());
  }
}
