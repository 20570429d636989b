/*
 * Checks two parts of the pipe package. First, that an XMLPushFilterAdapter around a plain
 * XMLFilterImpl serializes the content events pushed into it while handing comment events to the
 * lexical handler it was built with. Second, that XMLFilterImpl2 resolves an external entity
 * through the resolver set on it.
 */
package com.lorsatia.pipe;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class PipeTest {

  @Test
  public void adapterOfAPlainFilterSendsLexicalEventsToTheGivenHandler() throws Exception {
    StringBuilder comments = new StringBuilder();
    // The second argument receives the lexical events; here it only records the comment text.
    XMLPushFilterAdapter adapter = new XMLPushFilterAdapter(new XMLFilterImpl(), new DefaultHandler2() {
      public void comment(char[] ch, int start, int length) {
        comments.append(ch, start, length);
      }
    });
    StringWriter out = new StringWriter();
    adapter.setResult(new StreamResult(out));
    adapter.startDocument();
    adapter.startElement("", "doc", "doc", new AttributesImpl());
    // The comment goes to the handler and not to the output, which holds only <doc>x</doc>.
    adapter.comment("c".toCharArray(), 0, 1);
    adapter.characters("x".toCharArray(), 0, 1);
    adapter.endElement("", "doc", "doc");
    adapter.endDocument();
    assertEquals("c", comments.toString());
    assertEquals("<doc>x</doc>", out.toString().replaceFirst("<\\?xml[^>]*>", ""));
  }

  @Test
  public void filterResolvesEntitiesThroughItsEntityResolver() throws Exception {
    XMLFilterImpl2 filter = new XMLFilterImpl2();
    // The entity's system id points into a directory that does not exist, so the test passes only
    // if the resolver's answer, the text resolved, is what gets read.
    filter.setEntityResolver((publicId, systemId) ->
        systemId.endsWith("/chapter.xml") ? new InputSource(new StringReader("resolved")) : null);
    assertEquals("<d>resolved</d>", Chain.run("<!DOCTYPE d [<!ENTITY e SYSTEM 'file:///no/such/dir/chapter.xml'>]><d>&e;</d>",
        filter).replaceFirst("(?s)<!DOCTYPE.*\\]>\\s*", ""));
  }
}
