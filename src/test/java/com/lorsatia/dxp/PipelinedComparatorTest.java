/*
 * Checks with JUnit how PipelinedComparator accepts SAX parser features and properties, its own
 * comparator features, and input and output filters given as templates, classes, files, URLs,
 * FilterSource objects or filter objects. Each test builds a fresh comparator, so no state carries
 * from one test to the next. The helpers markXsl and runInput let a test turn a filter the
 * comparator produced into text. runInput gives the filter a namespace-aware parser as its parent
 * and a serializing TransformerHandler as its content handler, so the filter's output can be
 * compared as a string.
 */
package com.lorsatia.dxp;

import static org.junit.Assert.*;

import com.lorsatia.pipe.XMLPushFilterAdapter;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.helpers.XMLFilterImpl;

public class PipelinedComparatorTest {

  /**
   * Prefix of the comparator feature names; the tests append a local name such as isFullDelta to
   * it.
   */
  static final String FEATURE = "http://lorsatia.com/api/feature/";

  /** An XMLFilterImpl with a String setter, as the class filters of a pipeline take parameters. */
  public static class Marker extends XMLFilterImpl {
    /**
     * Set through setMode; the parameter tests read it back to see that a FilterSource parameter
     * named Mode reached this setter.
     */
    String mode;
    public void setMode(String mode) { this.mode = mode; }
  }

  /**
   * Resolves mark.xsl next to this class's package on the class path and returns it as a File, so
   * it works only while the resource is a plain file rather than an entry inside a jar.
   */
  static File markXsl() throws Exception {
    return new File(PipelinedComparatorTest.class.getResource("mark.xsl").toURI());
  }

  /** Runs an input filter chain, ending in filter, on a document. */
  static String runInput(XMLFilter filter, String xml) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    // The filter reads through its parent when parsed, so the parser must be attached before
    // parse; namespace awareness gives the filter local names and URIs.
    filter.setParent(factory.newSAXParser().getXMLReader());
    StringWriter out = new StringWriter();
    // A TransformerHandler with no stylesheet is an identity transform, so the events come out as
    // serialized XML in out, with an XML declaration in front, which is why callers compare with
    // endsWith.
    TransformerHandler serializer = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
    serializer.setResult(new StreamResult(out));
    filter.setContentHandler(serializer);
    filter.parse(new InputSource(new StringReader(xml)));
    return out.toString();
  }

  @Test
  public void parserFeatureAndPropertyRules() throws Exception {
    PipelinedComparator pc = new PipelinedComparator();
    String namespaces = "http://xml.org/sax/features/namespaces";
    String prefixes = "http://xml.org/sax/features/namespace-prefixes";
    String validation = "http://xml.org/sax/features/validation";
    // namespaces true and namespace-prefixes false are the only values these two features take;
    // the opposite values are expected to throw FlaggedException.
    pc.setFeature(namespaces, true);
    pc.setFeature(prefixes, false);
    assertTrue(pc.getFeature(namespaces));
    assertFalse(pc.getFeature(prefixes));
    assertThrows(FlaggedException.class, () -> pc.setFeature(namespaces, false));
    assertThrows(FlaggedException.class, () -> pc.setFeature(prefixes, true));
    // An unrecognised feature gives a ResourceException whose resource name is the full feature
    // URI.
    ResourceException unknown = assertThrows(ResourceException.class,
        () -> pc.setFeature("http://example.com/no-such-feature", true));
    assertEquals("http://example.com/no-such-feature", unknown.getResourceName());
    // A null name is refused with IllegalArgumentException on both set and get.
    assertThrows(IllegalArgumentException.class, () -> pc.setFeature(null, true));
    assertThrows(IllegalArgumentException.class, () -> pc.getFeature(null));
    // Unlike the two namespace features, validation may be switched on, and it reads back as set.
    pc.setFeature(validation, true);
    assertTrue(pc.getFeature(validation));

    assertThrows(KeyedException.class, () -> pc.setProperty("http://example.com/no-such-property", "x"));
    assertThrows(KeyedException.class, () -> pc.getProperty("http://example.com/no-such-property"));
    assertThrows(IllegalArgumentException.class, () -> pc.setProperty("http://example.com/p", null));
    // isFullDelta is a feature, not a property, so setComparatorProperty rejects it with
    // KeyedException.
    assertThrows(KeyedException.class, () -> pc.setComparatorProperty(FEATURE + "isFullDelta", "x"));
  }

  @Test
  public void comparatorFeaturesAndOutputProperties() throws Exception {
    PipelinedComparator pc = new PipelinedComparator();
    // Expected defaults: isFullDelta and allowObjectsAsFilters are off, while enhancedMatch1 and
    // deltaV2 are on.
    assertFalse(pc.getComparatorFeature(FEATURE + "isFullDelta"));
    assertTrue(pc.getComparatorFeature(FEATURE + "enhancedMatch1"));
    assertTrue(pc.getComparatorFeature(FEATURE + "deltaV2"));
    assertFalse(pc.getComparatorFeature(FEATURE + "allowObjectsAsFilters"));
    pc.setComparatorFeature(FEATURE + "isFullDelta", true);
    pc.setComparatorFeature(FEATURE + "allowObjectsAsFilters", true);
    assertTrue(pc.getComparatorFeature(FEATURE + "isFullDelta"));
    assertTrue(pc.getComparatorFeature(FEATURE + "allowObjectsAsFilters"));
    // The message names the class and the full feature URI; getComparatorFeature also throws for
    // the unknown name instead of returning false.
    ResourceException unknown = assertThrows(ResourceException.class,
        () -> pc.setComparatorFeature(FEATURE + "noSuchFeature", true));
    assertEquals("The PipelinedComparator comparator feature: " + FEATURE + "noSuchFeature is not recognized",
        unknown.getMessage());
    assertThrows(ResourceException.class, () -> pc.getComparatorFeature(FEATURE + "noSuchFeature"));
    assertThrows(IllegalArgumentException.class, () -> pc.setComparatorFeature(null, true));

    // A null output property value is refused.
    assertThrows(IllegalArgumentException.class, () -> pc.setOutputProperty("indent", null));
  }

  @Test
  public void filterListConversions() throws Exception {
    PipelinedComparator pc = new PipelinedComparator();
    // The same stylesheet is given in five forms: compiled Templates, a filter class, a File, a
    // URL and a FilterSource.
    Templates templates = TransformerFactory.newInstance().newTemplates(new StreamSource(markXsl()));
    List inputs = Arrays.asList(templates, Marker.class, markXsl(), markXsl().toURI().toURL(),
        new FilterSource(markXsl()));
    // setInputFilters fills both inputs, with one filter for each entry.
    pc.setInputFilters(inputs);
    assertEquals(5, pc.getFirstInputFilters().length);
    assertEquals(5, pc.getSecondInputFilters().length);
    assertTrue(pc.getFirstInputFilters()[1] instanceof Marker);
    // each input has its own filter instances
    assertNotSame(pc.getFirstInputFilters()[1], pc.getSecondInputFilters()[1]);
    // Setting only the second input's filters leaves the first input's five in place.
    pc.setSecondInputFilters(new Class[] {XMLFilterImpl.class});
    assertEquals(5, pc.getFirstInputFilters().length);
    assertEquals(1, pc.getSecondInputFilters().length);

    // filter objects only with allowObjectsAsFilters; other entries and unsuitable classes are refused
    List objects = Arrays.asList(new Marker());
    // Filter objects are refused while allowObjectsAsFilters is off, which is its default.
    assertThrows(TypedException.class, () -> pc.setInputFilters(objects));
    // For a class followed by a String, the refusal reports code 1 and names String as the
    // offending type.
    TypedException typed = assertThrows(TypedException.class,
        () -> pc.setInputFilters(Arrays.asList(Marker.class, "text")));
    assertEquals(1, typed.getCode());
    assertEquals(String.class, typed.getType());
    // A class that is not a filter gives MethodSignatureException.
    assertThrows(MethodSignatureException.class, () -> pc.setInputFilters(new Class[] {String.class}));
    assertThrows(TypedException.class, () -> pc.setOutputFilters(objects));
    // Once allowObjectsAsFilters is on, a filter object is kept as the very same instance.
    pc.setComparatorFeature(FEATURE + "allowObjectsAsFilters", true);
    pc.setFirstInputFilters(objects);
    assertSame(objects.get(0), pc.getFirstInputFilters()[0]);

    // output filters: an XMLFilterImpl is wrapped, a stylesheet becomes a TransformerHandler
    pc.setOutputFilters(Arrays.asList(Marker.class, templates, new Marker(), markXsl()));
    Object[] out = pc.getOutputFilters();
    assertTrue(out[0] instanceof XMLPushFilterAdapter);
    assertTrue(out[1] instanceof TransformerHandler);
    assertTrue(out[2] instanceof XMLPushFilterAdapter);
    assertTrue(out[3] instanceof TransformerHandler);
    // an output filter class must be an XMLFilterImpl or an XMLPushFilter
    MethodSignatureException wrong = assertThrows(MethodSignatureException.class,
        () -> pc.setOutputFilters(new Class[] {XMLFilterImpl.class, String.class}));
    // The exception names String, the second entry, even though the first entry was valid.
    assertEquals(String.class, wrong.getTargetClass());
  }

  @Test
  public void parameterisedFilters() throws Exception {
    PipelinedComparator pc = new PipelinedComparator();
    // Two FilterSources of one stylesheet, built from a File and from a URL, each carry their own
    // mark value, so the two inputs end up with different parameters.
    FilterSource first = new FilterSource(markXsl());
    first.setParameter("mark", "one");
    FilterSource second = new FilterSource(markXsl().toURI().toURL());
    second.setParameter("mark", "two");
    pc.setFirstInputFilters(new FilterSource[] {first});
    pc.setSecondInputFilters(new FilterSource[] {second});
    // The stylesheet writes its parameter as a mark attribute on the root: one for the first
    // input, two for the second.
    assertTrue(runInput(pc.getFirstInputFilters()[0], "<doc><p/></doc>").endsWith("<doc mark=\"one\"><p/></doc>"));
    assertTrue(runInput(pc.getSecondInputFilters()[0], "<doc/>").endsWith("<doc mark=\"two\"/>"));

    // For a class filter, parameter Mode is applied through setMode, so the parameter name is the
    // setter name without its set prefix.
    FilterSource marker = new FilterSource(Marker.class);
    marker.setParameter("Mode", "strict");
    pc.setInputFilters(new FilterSource[] {marker});
    assertEquals("strict", ((Marker) pc.getFirstInputFilters()[0]).mode);
    // The same FilterSource now also names a setter Marker lacks, and the whole conversion fails
    // with ValuedException.
    marker.setParameter("NoSuchSetter", "x");
    assertThrows(ValuedException.class, () -> pc.setInputFilters(new FilterSource[] {marker}));

    // output side: the stylesheet's parameter, and the setter of a wrapped class filter
    FilterSource output = new FilterSource(markXsl());
    output.setParameter("mark", "out");
    FilterSource outMarker = new FilterSource(Marker.class);
    outMarker.setParameter("Mode", "wrapped");
    pc.setOutputFilters(new FilterSource[] {outMarker, output});
    Object[] out = pc.getOutputFilters();
    // getUnderlyingFilter exposes the wrapped Marker so that its mode can be checked.
    assertEquals("wrapped", ((Marker) ((XMLPushFilterAdapter) out[0]).getUnderlyingFilter()).mode);
    TransformerHandler handler = (TransformerHandler) out[1];
    StringWriter written = new StringWriter();
    // The handler needs a result before use; an identity transform then pushes <delta/> through it
    // as SAX events.
    handler.setResult(new StreamResult(written));
    TransformerFactory.newInstance().newTransformer().transform(
        new StreamSource(new StringReader("<delta/>")), new SAXResult(handler));
    // endsWith skips whatever XML declaration the serializer writes in front.
    assertTrue(written.toString().endsWith("<delta mark=\"out\"/>"));
  }
}
