/*
 * Runs XhtmlDiffStrategy's input and output filter chains, its ignore filter and its doctype
 * handling, and the single stages WhitespaceFilter, XhtmlOutputStripFilter and DeltaFlattener, on
 * small hand-written documents, comparing the serialized text. input and output assemble the
 * chains from the strategy's filter lists; integrated then feeds output's result to DiffHelper to
 * show the documents that accepting or rejecting every change yields. All SAX parsing is
 * namespace-aware through one helper, since every expected string depends on prefixes and
 * namespace declarations.
 */
package com.dallator.diff.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;

import com.dallator.edf.diffmodule.compare.DiffHelper;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The comparator stops at its hidden feature names in this build, so the strategy's input and
 * output chains are run here directly, the way PipelinedComparator chains them.
 */
public class XhtmlDiffStrategyTest {
  /**
   * Shared by every helper to compile stylesheets and to make the identity handlers used as
   * serializers; the cast needs a factory with SAX support.
   */
  static final SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newInstance();
  static final String DOCTYPE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"xhtml1-transitional.dtd\">";
  /**
   * Appended after an element name to bind the lorsatia prefix in hand-written deltas; it is
   * single-quoted, so it is requoted where the input must match serializer output verbatim.
   */
  static final String DELTA = " xmlns:lorsatia='http://www.lorsatia.com/ns/well-formed-delta-v1'";

  /**
   * Each read goes through DtdResolver, so the DTD a doctype names, which defines entities such as
   * &eacute; and &nbsp;, is found through it.
   */
  static XMLReader parser() throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    XMLReader reader = factory.newSAXParser().getXMLReader();
    reader.setEntityResolver(new DtdResolver());
    return reader;
  }

  /**
   * Each list entry is either a URL, compiled into an XMLFilter, or a Class built by its
   * no-argument constructor. Each new filter takes the previous reader as parent, so events pass
   * the entries in list order. Any other kind of entry fails with ClassCastException.
   */
  static String input(XhtmlDiffStrategy strategy, String xml) throws Exception {
    XMLReader reader = parser();
    for (Object filter : strategy.getInputFilters()) {
      XMLFilter next = filter instanceof URL ? stf.newXMLFilter(new StreamSource(filter.toString()))
          : (XMLFilter) ((Class<?>) filter).getDeclaredConstructor().newInstance();
      next.setParent(reader);
      reader = next;
    }
    // fed as a content handler: the chain's handlers are the comparator's to set
    StringWriter out = new StringWriter();
    TransformerHandler serializer = stf.newTransformerHandler();
    serializer.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    serializer.setResult(new StreamResult(out));
    reader.setContentHandler(serializer);
    InputSource source = new InputSource(new StringReader(xml));
    // The doctype's relative DTD system id resolves against this base; without the DTD, &eacute;
    // would not parse.
    source.setSystemId(strategy.getDtdBaseUrl());
    reader.parse(source);
    return out.toString();
  }

  /** Pushes the delta through the output stages, each writing into the next, to a serializer. */
  static String output(XhtmlDiffStrategy strategy, String delta) throws Exception {
    StringWriter out = new StringWriter();
    TransformerHandler last = stf.newTransformerHandler();
    last.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    last.setResult(new StreamResult(out));
    ContentHandler next = last;
    List<?> filters = strategy.getOutputFilters(false);
    // Wrapping from the last entry back makes the first entry outermost. For [A, B], B writes into
    // the serializer and A into B, so events reach A and then B. An empty list leaves only the
    // serializer.
    for (int i = filters.size(); i-- > 0;) {
      if (filters.get(i) instanceof URL) {
        TransformerHandler xslt = stf.newTransformerHandler(stf.newTemplates(new StreamSource(filters.get(i).toString())));
        xslt.setResult(new SAXResult(next));
        next = xslt;
      } else {
        // Events are pushed into the filter rather than pulled through it, so it needs no parent.
        XMLFilterImpl filter = (XMLFilterImpl) ((Class<?>) filters.get(i)).getDeclaredConstructor().newInstance();
        filter.setContentHandler(next);
        next = filter;
      }
    }
    XMLReader reader = parser();
    reader.setContentHandler(next);
    reader.parse(new InputSource(new StringReader(delta)));
    return out.toString();
  }

  /**
   * Only parses inside a root that declares DELTA.
   */
  static String word(String delta, String text) {
    return "<lorsatia:word lorsatia:delta='" + delta + "'>" + text + "</lorsatia:word>";
  }

  /**
   * The form the output chain turns into a del followed by an ins.
   */
  static String modified(String oldText, String newText) {
    return "<lorsatia:word lorsatia:delta='WFmodify'><lorsatia:PCDATAmodify><lorsatia:PCDATAold>" + oldText
        + "</lorsatia:PCDATAold><lorsatia:PCDATAnew>" + newText + "</lorsatia:PCDATAnew></lorsatia:PCDATAmodify></lorsatia:word>";
  }

  static final String SPACE = "<lorsatia:space> </lorsatia:space>";

  @Test
  public void inputChainMarksUpCommentsPisAndCdataAndTokenizesWordsOrCharacters() throws Exception {
    // Mixes a declaration, a stylesheet instruction, a doctype and comments outside the root with
    // a comment, an instruction and CDATA inside body.
    String doc = "<?xml version='1.0'?><?xml-stylesheet href='a.css'?>" + DOCTYPE + "<!-- before -->"
        + "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>T</title></head><body><!-- note -->"
        + "<p class='c'>Caf&eacute; au</p><?php echo 1;?><p><![CDATA[a < b]]></p></body></html><!-- after -->";
    // The root gains the lorsatia and rodiff declarations, and the body comment keeps its text,
    // spaces included, as one unsplit run.
    String head = "<html xmlns:lorsatia=\"http://www.lorsatia.com/ns/well-formed-delta-v1\" xmlns=\"http://www.w3.org/1999/xhtml\""
        + " xmlns:rodiff=\"http://www.dallator.com/ns/diff/rodiff\"><head><title><lorsatia:word>T</lorsatia:word></title></head>"
        + "<body><rodiff:comment lorsatia:word-by-word=\"false\"> note </rodiff:comment><p class=\"c\">";
    String tail = "</p><rodiff:pi lorsatia:word-by-word=\"false\">php echo 1;</rodiff:pi>"
        + "<p><rodiff:cdata lorsatia:word-by-word=\"false\">a &lt; b</rodiff:cdata></p></body></html>";
    // By default "Café au" splits at the space into two words and one space token.
    XhtmlDiffStrategy strategy = new XhtmlDiffStrategy();
    // the comment and the instruction outside the root are left out, so the result is well-formed
    assertEquals(head + "<lorsatia:word>Café</lorsatia:word><lorsatia:space> </lorsatia:space>"
        + "<lorsatia:word>au</lorsatia:word>" + tail, input(strategy, doc));
    // Now each non-space character is its own word; head and tail match the first run because the
    // rodiff-wrapped texts are not split.
    strategy.setConfig("CharacterCompare", Boolean.TRUE);
    assertEquals(head + "<lorsatia:word>C</lorsatia:word><lorsatia:word>a</lorsatia:word><lorsatia:word>f</lorsatia:word>"
        + "<lorsatia:word>é</lorsatia:word><lorsatia:space> </lorsatia:space><lorsatia:word>a</lorsatia:word>"
        + "<lorsatia:word>u</lorsatia:word>" + tail, input(strategy, doc));
  }

  @Test
  public void outputChainGivesRodiffXhtml() throws Exception {
    String rodiff;
    // One instance of each change the output chain handles, including a div marked ignore-element
    // and a p with ignore-attr.
    String delta = "<html xmlns='http://www.w3.org/1999/xhtml'" + DELTA + " lorsatia:delta='WFmodify'>"
        + "<head lorsatia:delta='unchanged'><title>" + word("unchanged", "T") + "</title></head><body lorsatia:delta='WFmodify'>"
        + "<p lorsatia:delta='WFmodify'>" + word("unchanged", "Hello") + SPACE + modified("old", "new") + "</p>"
        + "<p lorsatia:delta='WFmodify'>" + word("unchanged", "a") + SPACE + word("delete", "bold")
        + "<b lorsatia:delta='add'>" + word("add", "bold") + "</b></p>"
        + "<p lorsatia:delta='add'>" + word("add", "Added") + "</p><p lorsatia:delta='delete'>" + word("delete", "Gone") + "</p>"
        + "<p lorsatia:delta='WFmodify'><i lorsatia:delta='delete'>" + word("delete", "it") + "</i>" + word("add", "it") + "</p>"
        + "<div class='n' lorsatia:delta='WFmodify' lorsatia:old-attributes='class=\"o\" title=\"t\"' lorsatia:new-attributes='class=\"n\"'>"
        + word("unchanged", "x") + "</div>"
        + "<div ignore-element='true' lorsatia:delta='WFmodify'>" + modified("a", "b") + "<span lorsatia:delta='delete'>c</span>"
        + "<p lorsatia:delta='delete'>" + word("delete", "was") + "<b lorsatia:delta='delete'>" + word("delete", "bold") + "</b>"
        + word("delete", "gone") + "</p><i lorsatia:delta='delete'>" + word("delete", "it") + "</i>" + word("add", "it") + "</div>"
        + "<p ignore-attr='title' title='2' lorsatia:delta='WFmodify' lorsatia:old-attributes='title=\"1\" lang=\"en\"'"
        + " lorsatia:new-attributes='title=\"2\"'>" + word("unchanged", "q") + "</p>"
        + "<rodiff:comment xmlns:rodiff='http://www.dallator.com/ns/diff/rodiff' lorsatia:word-by-word='false' lorsatia:delta='WFmodify'>"
        + "<lorsatia:PCDATAmodify><lorsatia:PCDATAold>was</lorsatia:PCDATAold><lorsatia:PCDATAnew>is</lorsatia:PCDATAnew>"
        + "</lorsatia:PCDATAmodify></rodiff:comment>"
        + "<rodiff:pi xmlns:rodiff='http://www.dallator.com/ns/diff/rodiff' lorsatia:word-by-word='false' lorsatia:delta='add'>php x</rodiff:pi>"
        + "<p lorsatia:delta='unchanged'><rodiff:cdata xmlns:rodiff='http://www.dallator.com/ns/diff/rodiff'"
        + " lorsatia:word-by-word='false'>a &lt; b</rodiff:cdata></p></body></html>";
    // Traced case by case. The changed word becomes del then ins. Deleted "bold" next to an added
    // b with the same text becomes b with new-container true. A deleted i around re-added "it"
    // becomes i with new-container false and container true. The ignore-element div keeps only the
    // new side, "b" plus "it", unmarked. ignore-attr removes title from old-attributes and leaves
    // no new-attributes. The comment splits into delete and insert comments, the added instruction
    // gets target insert, and CDATA gains the prefix unchanged.
    assertEquals("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:rodiff=\"http://www.dallator.com/ns/diff/rodiff\">"
        + "<head><title>T</title></head><body><p>Hello <del>old</del><ins>new</ins></p><p>a <b rodiff:new-container=\"true\">bold</b></p>"
        + "<p rodiff:insert=\"true\">Added</p><p rodiff:delete=\"true\">Gone</p>"
        + "<p><i rodiff:new-container=\"false\" rodiff:container=\"true\">it</i></p>"
        + "<div class=\"n\" rodiff:old-attributes=\"class=&quot;o&quot; title=&quot;t&quot;\""
        + " rodiff:new-attributes=\"class=&quot;n&quot;\">x</div>"
        + "<div>bit</div><p title=\"2\" rodiff:old-attributes=\"lang=&quot;en&quot;\">q</p>"
        + "<!--delete was--><!--insert is--><?insert php x?><p><![CDATA[unchanged a < b]]></p></body></html>",
        rodiff = output(new XhtmlDiffStrategy(), delta));
    // the editor module gives back the new document on accept and the old one on reject
    assertEquals("<body><p>Hello new</p><p>a <b>bold</b></p><p>Added</p><p>it</p><div class=\"n\">x</div>"
        + "<div>bit</div><p title=\"2\">q</p><!--unchanged is--><?unchanged php x?><p><![CDATA[unchanged a < b]]></p></body>",
        integrated(rodiff, true));
    // Rejecting restores the old side: "old", an unwrapped "bold", "Gone" without "Added", the i,
    // the div's old class and title, lang beside the ignored title, the comment's "was" and no
    // added instruction. The ignore-element div reads "bit" either way.
    assertEquals("<body><p>Hello old</p><p>a bold</p><p>Gone</p><p><i>it</i></p><div class=\"o\" title=\"t\">x</div>"
        + "<div>bit</div><p lang=\"en\" title=\"2\">q</p><!--unchanged was--><p><![CDATA[unchanged a < b]]></p></body>",
        integrated(rodiff, false));
  }

  /**
   * Passes null where DiffHelperTest passes a range array. Serializes only body, cutting the XHTML
   * namespace declaration the serializer adds there so the expectations stay short.
   */
  static String integrated(String rodiff, boolean accept) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(rodiff)));
    DiffHelper.integrateAll(doc.getDocumentElement(), accept, null);
    StringWriter out = new StringWriter();
    Transformer serializer = stf.newTransformer();
    serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    serializer.transform(new DOMSource(doc.getElementsByTagName("body").item(0)), new StreamResult(out));
    return out.toString().replace(" xmlns=\"http://www.w3.org/1999/xhtml\"", "");
  }

  @Test
  public void ignoreFilterMarksTheInputOrGivesNullWhenItFails() throws Exception {
    // Marks every XHTML div with ignore-element and ignore-attr and copies everything else; the
    // two attributes are created before the copied ones, so they come before title.
    XhtmlDiffStrategy strategy = new XhtmlDiffStrategy();
    strategy.setIgnoreContentFilter("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
        + " xmlns:h='http://www.w3.org/1999/xhtml'><xsl:template match='@*|node()'><xsl:copy>"
        + "<xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template><xsl:template match='h:div'><xsl:copy>"
        + "<xsl:attribute name='ignore-element'>true</xsl:attribute><xsl:attribute name='ignore-attr'>title</xsl:attribute>"
        + "<xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template></xsl:stylesheet>");
    // the DTD is read from the resources, not from its system id on the web
    InputSource source = new InputSource(new StringReader(DOCTYPE.replace("\"xhtml1", "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1")
        + "<html xmlns='http://www.w3.org/1999/xhtml'><body><div title='t'>x&nbsp;</div><p>y</p></body></html>"));
    source.setSystemId(strategy.getDtdBaseUrl());
    String filtered = strategy.transformWithFilter(source, false);
    // The doctype comes back in its relative, normalized form; the assertion message shows the
    // whole output on failure.
    assertTrue(filtered, filtered.contains(DOCTYPE + "\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
        + "<div ignore-element=\"true\" ignore-attr=\"title\" title=\"t\">x\u00a0</div><p>y</p></body></html>"));
    // An unclosed stylesheet cannot be compiled, and the method gives null rather than throwing.
    strategy.setIgnoreContentFilter("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>");
    assertNull(strategy.transformWithFilter(new InputSource(new StringReader("<html/>")), false));
    // a stylesheet that stops halfway gives null, not the part written before it stopped
    strategy.setIgnoreContentFilter("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><html/><xsl:message terminate='yes'>stop</xsl:message></xsl:template></xsl:stylesheet>");
    assertNull(strategy.transformWithFilter(new InputSource(new StringReader("<html/>")), false));
  }

  /** Runs one filter on a document read by the JDK's parser, which reuses its attributes object. */
  static String filtered(XMLFilterImpl filter, String xml) throws Exception {
    // filter.parse pulls events from a fresh parser through this one stage only.
    StringWriter out = new StringWriter();
    TransformerHandler serializer = stf.newTransformerHandler();
    serializer.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    serializer.setResult(new StreamResult(out));
    filter.setParent(parser());
    filter.setContentHandler(serializer);
    filter.parse(new InputSource(new StringReader(xml)));
    return out.toString();
  }

  /**
   * Works on a DOM tree; a leading XML declaration is cut off so that results compare from the
   * root element.
   */
  static String flattened(String delta) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    StringWriter out = new StringWriter();
    new DeltaFlattener().flattenAndWrite(factory.newDocumentBuilder().parse(new InputSource(new StringReader(delta))), out);
    return out.toString().replaceFirst("^<\\?xml[^>]*>", "");
  }

  @Test
  public void fullDeltaStagesKeepWhitespaceAsSetAndFlattenInlineChanges() throws Exception {
    String doc = "<r>a   b  <x>  </x>\n c </r>";
    // Whitespace runs collapse to one space and whitespace-only text is dropped: "a   b  " gives
    // "a b ", x becomes empty, and "\n c " gives " c ".
    assertEquals("<r>a b <x/> c </r>", filtered(new WhitespaceFilter(), doc));
    WhitespaceFilter preserving = new WhitespaceFilter();
    preserving.setPreserveWhitespace(true);
    assertEquals(doc, filtered(preserving, doc));
    // Unchanged tokens become plain text, the added word carrying attribute b comes out as element
    // b with delta add, and the deleted word becomes a PCDATAmodify with an empty PCDATAnew.
    assertEquals("<p xmlns:lorsatia=\"http://www.lorsatia.com/ns/well-formed-delta-v1\" lorsatia:delta=\"WFmodify\">a <b lorsatia:delta=\"add\">b</b>"
        + "<lorsatia:PCDATAmodify><lorsatia:PCDATAold>c</lorsatia:PCDATAold><lorsatia:PCDATAnew/></lorsatia:PCDATAmodify></p>",
        filtered(new XhtmlOutputStripFilter(), "<p" + DELTA + " lorsatia:delta='WFmodify'>" + word("unchanged", "a")
        + "<lorsatia:space lorsatia:delta='unchanged'> </lorsatia:space><lorsatia:word b='' lorsatia:delta='add'>b</lorsatia:word>"
        + word("delete", "c") + "</p>"));
    // an exchange of text inside an added inline element is written as it is
    String quoted = DELTA.replace('\'', '"');
    String exchange = "<p" + quoted + " lorsatia:delta=\"WFmodify\"><b lorsatia:delta=\"add\"><lorsatia:exchange><lorsatia:old>was</lorsatia:old>"
        + "<lorsatia:new>is</lorsatia:new></lorsatia:exchange></b></p>";
    // Comparing the output with the input itself is why the input uses the serializer's double
    // quotes.
    assertEquals(exchange, flattened(exchange));
    // an old element found in the added one, but not at its start, keeps its delta
    String apart = "<p" + quoted + " lorsatia:delta=\"WFmodify\"><lorsatia:exchange><lorsatia:old><i lorsatia:delta=\"delete\">q</i></lorsatia:old>"
        + "<b lorsatia:delta=\"add\">p<i>q</i></b></lorsatia:exchange></p>";
    assertEquals(apart, flattened(apart));
  }

  @Test
  public void doctypesAreNormalizedToXhtmlTransitionalAndResolvedFromTheResources() throws Exception {
    XhtmlDiffStrategy strategy = new XhtmlDiffStrategy();
    String body = "<html><body>x</body></html>";
    String[] docs = {"<?xml version='1.0' encoding='ISO_8859-1' standalone='yes'?>" + body,
        "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"strict.dtd\">" + body};
    // Rewrites the array in place: a missing doctype is inserted after the XML declaration, and a
    // different one is replaced.
    strategy.normalizeDoctypes(docs);
    assertEquals("<?xml version='1.0' encoding='ISO_8859-1' standalone='yes'?>" + DOCTYPE + body, docs[0]);
    assertEquals(DOCTYPE + body, docs[1]);
    // The original doctypes stay readable: the first input, which had none, still records root
    // element html, and the second keeps strict.dtd.
    assertEquals("html", strategy.firstDoctype.rootElement);
    assertEquals("strict.dtd", strategy.secondDoctype.systemId);
    // A declaration, when present, stays in front of the added doctype.
    assertEquals(DOCTYPE + body, strategy.addDoctype(body));
    assertEquals("<?xml version=\"1.1\" encoding=\"UTF-8\"?>" + DOCTYPE + body,
        strategy.addDoctype("<?xml version=\"1.1\" encoding=\"UTF-8\"?>" + body));
    // Inputs that are already normalized come back unchanged.
    String[] unchanged = {DOCTYPE + body, DOCTYPE + body};
    strategy.normalizeDoctypes(unchanged);
    assertEquals(DOCTYPE + body, unchanged[0]);
  }
}
