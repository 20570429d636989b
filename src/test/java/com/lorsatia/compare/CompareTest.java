/*
 * Three separate checks: IdMatcher on two stub nodes, the length DiffSequence gives for a tiny
 * stub tree, and ErrorReporter passing a listener's exception out of a SAX parse. The stubs are
 * dynamic proxies built by node(), so each test answers only the methods the code under test
 * calls.
 */
package com.lorsatia.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorsatia.api.ErrorListener2;
import com.lorsatia.api.ProcessingException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.SAXParserFactory;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CompareTest {

  /** A node that gives the answers named, false for other tests and null for other values. */
  private static Object node(Map<String, Object> answers) {
    // equals and hashCode go by identity; other methods are answered by name alone, ignoring
    // arguments. A method returning a primitive other than boolean with no answer would fail when
    // the proxy returns null.
    return Proxy.newProxyInstance(CompareTest.class.getClassLoader(),
        new Class[] {Node.class, TextNode.class, ElementInfo.class},
        (proxy, method, args) -> method.getName().equals("equals") ? (Object) (proxy == args[0])
            : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy)
            : answers.containsKey(method.getName()) ? answers.get(method.getName())
            : method.getReturnType() == boolean.class ? (Object) false : null);
  }

  @Test
  public void elementsWithEqualNameDeclarationsMatchById() {
    Object name = node(Map.of());
    DiffNode left = (DiffNode) node(Map.of("matches", true, "findDeclaration", name));
    // Both sides return the same declaration object.
    DiffNode right = (DiffNode) node(Map.of("matches", true, "findDeclaration", name));
    assertTrue(new IdMatcher().matches(left, right));
  }

  @Test
  public void sequenceKeepsTextThatIsNotBlank() {
    Object text = node(Map.of("getTextContent", "hello"));
    Object p = node(Map.of("getTypeName", "p", "getNamespaces", List.of(text)));
    // The lists under getAttributes and getNamespaces are what DiffSequence walks here, giving
    // root, p and the text.
    Node root = (Node) node(Map.of("getAttributes", List.of(p)));
    // start of p, its text, end of p
    assertEquals(3, new DiffSequence(root, false, false).getLength());
  }

  @Test
  public void listenerRejectingAParseErrorStopsTheParse() throws Exception {
    final ProcessingException rejected = new ProcessingException("rejected");
    ErrorListener2 listener = new ErrorListener2() {
      public void warning(ProcessingException e) {}
      public void error(ProcessingException e) throws ProcessingException { throw rejected; }
      public void fatalError(ProcessingException e) {}
    };
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Validation makes b inside the EMPTY a a validity error, reported through error.
    factory.setValidating(true);
    XMLReader reader = factory.newSAXParser().getXMLReader();
    reader.setErrorHandler(new ErrorReporter(listener));
    try {
      reader.parse(new InputSource(new StringReader("<!DOCTYPE a [<!ELEMENT a EMPTY>]><a><b/></a>")));
      fail("parsed");
    } catch (SAXException e) {
      // The listener's exception comes back as the cause of the SAXException that ends the parse.
      assertSame(rejected, e.getCause());
    }
  }
}
