/*
 * Test helper that parses a string with a namespace-aware SAX parser, passes the events through
 * the given filters in order, and serializes the result with an identity transform that omits the
 * XML declaration.
 */
package com.lorsatia.pipe;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/** Runs a document through a chain of filters and serializes what comes out. */
public final class Chain {
  /**
   * Declaration of the lorsatia prefix that test inputs add to their root. run strips it from the
   * output after swapping its single quotes for the double quotes the serializer writes.
   */
  public static final String NS = " xmlns:lorsatia='http://www.lorsatia.com/ns/well-formed-delta-v1'";

  public static String run(String xml, XMLFilter... filters) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    XMLReader reader = factory.newSAXParser().getXMLReader();
    // Each filter takes the previous reader as its parent, so the first filter given sees the
    // parser's events first and the last one feeds the transform.
    for (XMLFilter filter : filters) {
      filter.setParent(reader);
      reader = filter;
    }
    StringWriter out = new StringWriter();
    Transformer identity = TransformerFactory.newInstance().newTransformer();
    identity.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    identity.transform(new SAXSource(reader, new InputSource(new StringReader(xml))), new StreamResult(out));
    return out.toString().replace(NS.replace('\'', '"'), "");
  }
}
