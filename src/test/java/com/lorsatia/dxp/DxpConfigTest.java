/*
 * Loads comparator pipeline configurations from .dxp files validated against the DTD shipped
 * beside DxpConfig, checks the metadata read from them, and builds PipelinedComparators with
 * default and overridden parameters to see which filters, features and properties each parameter
 * switches or fills. A second test checks that malformed files and bad parameter use are refused
 * with specific exception types. dxp() writes each body into a temporary file so the parser can
 * resolve the DOCTYPE.
 */
package com.lorsatia.dxp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLFilter;
import org.xml.sax.helpers.XMLFilterImpl;

public class DxpConfigTest {

  /**
   * Feature name prefix shared with PipelinedComparatorTest; the pipeline appends local names to
   * it.
   */
  static final String FEATURE = PipelinedComparatorTest.FEATURE;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Writes a .dxp whose DOCTYPE names the shipped DTD. */
  File dxp(String body) throws Exception {
    // The DTD's URL from the class path goes into the DOCTYPE, so the validating parse finds it
    // wherever the classes are.
    String dtd = DxpConfig.class.getResource("dxp.dtd").toString();
    File file = tmp.newFile();
    Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n<!DOCTYPE comparatorPipeline SYSTEM \"" + dtd + "\">\n"
        + "<comparatorPipeline id=\"t\" description=\"a test pipeline\">" + body + "</comparatorPipeline>");
    return file;
  }

  /**
   * strip, default true, picks between the Marker filter and a plain XMLFilterImpl through if and
   * unless; the file filter's XSL is replaced by a path and its mark is literal; first, default
   * false, enables an input1 stylesheet, is passed to it as mark and feeds deltaV2; mark, default
   * dflt, reaches Marker's Mode, the output stylesheet and the doctype-system property.
   */
  static final String PIPELINE =
      "<fullDescription>Marks documents.</fullDescription>"
      + "<pipelineParameters>"
      + "<booleanParameter name=\"strip\" defaultValue=\"true\"><description>strip them</description></booleanParameter>"
      + "<booleanParameter name=\"first\" defaultValue=\"false\"/>"
      + "<stringParameter name=\"mark\" defaultValue=\"dflt\"/>"
      + "</pipelineParameters>"
      + "<outputFileExtension extension=\"html\"/>"
      + "<inputFilters>"
      + "<filter if=\"strip\"><class name=\"com.lorsatia.dxp.PipelinedComparatorTest$Marker\"/>"
      + "<parameter name=\"Mode\" parameterRef=\"mark\"/></filter>"
      + "<filter unless=\"strip\"><class name=\"org.xml.sax.helpers.XMLFilterImpl\"/></filter>"
      + "<filter><file path=\"XSL\"/><parameter name=\"mark\" literalValue=\"lit\"/></filter>"
      + "</inputFilters>"
      + "<input1Filters><filter if=\"first\"><resource name=\"com/lorsatia/dxp/mark.xsl\"/>"
      + "<parameter name=\"mark\" parameterRef=\"first\"/></filter></input1Filters>"
      + "<outputFilters><filter><resource name=\"/com/lorsatia/dxp/mark.xsl\"/>"
      + "<parameter name=\"mark\" parameterRef=\"mark\"/></filter></outputFilters>"
      + "<comparatorFeatures><feature name=\"" + FEATURE + "isFullDelta\" literalValue=\"true\"/>"
      + "<feature name=\"" + FEATURE + "deltaV2\" parameterRef=\"first\"/></comparatorFeatures>"
      + "<parserFeatures><feature name=\"http://xml.org/sax/features/validation\" literalValue=\"true\"/></parserFeatures>"
      + "<outputProperties><property name=\"indent\" literalValue=\"yes\"/>"
      + "<property name=\"doctype-system\" parameterRef=\"mark\"/></outputProperties>";

  /**
   * Throws NoSuchMethodException for a filter without getTransformer, such as Marker.
   */
  static Object transformerParameter(Object filter, String name) throws Exception {
    // the XSLT filter of the processor in use exposes its Transformer
    Object transformer = filter.getClass().getMethod("getTransformer").invoke(filter);
    return ((javax.xml.transform.Transformer) transformer).getParameter(name);
  }

  @Test
  public void buildsTheConfiguredComparator() throws Exception {
    // Absolute path of the stylesheet, put in place of XSL in the file filter.
    String xsl = new File(getClass().getResource("mark.xsl").toURI()).getPath();
    DxpConfig config = new DxpConfig(dxp(PIPELINE.replace("XSL", xsl)));
    assertTrue(config.isComparatorPipeline());
    assertEquals("t", config.getId());
    assertEquals("a test pipeline", config.getDescription());
    // The extension comes back with a leading dot.
    assertEquals(".html", config.getOutputFileExtension());
    assertEquals(Boolean.TRUE, config.getBooleanParameters().get("strip"));
    assertEquals("dflt", config.getStringParameters().get("mark"));
    // The full description is the text followed by a listing of each option with its description.
    assertTrue(config.getFullDescription().startsWith("Marks documents.\n\nOptions for this configuration are: \n\nstrip: strip them"));

    // defaults: strip on, first off
    PipelinedComparator pc = config.buildComparatorWithDefaults();
    XMLFilter[] in = pc.getFirstInputFilters();
    // Strip on keeps the Marker and the file filter; the unless filter and the filter needing
    // first drop out.
    assertEquals(2, in.length);
    assertEquals("dflt", ((PipelinedComparatorTest.Marker) in[0]).mode);
    // The file filter's mark is the literal, not the string parameter.
    assertEquals("lit", transformerParameter(in[1], "mark"));
    // Input 2 gets the same two shared filters.
    assertEquals(2, pc.getSecondInputFilters().length);
    assertTrue(pc.getComparatorFeature(FEATURE + "isFullDelta"));
    assertFalse(pc.getComparatorFeature(FEATURE + "deltaV2"));
    // Parser features are set on the comparator itself.
    assertTrue(pc.getFeature("http://xml.org/sax/features/validation"));
    assertEquals("yes", pc.getOutputProperty("indent"));
    assertEquals("dflt", pc.getOutputProperty("doctype-system"));
    TransformerHandler out = (TransformerHandler) pc.getOutputFilters()[0];
    assertEquals("dflt", out.getTransformer().getParameter("mark"));

    // overridden parameters switch filters and values
    Map<String, Boolean> booleans = new HashMap<>();
    booleans.put("strip", false);
    booleans.put("first", true);
    pc = config.buildComparator(booleans, Map.of("mark", "over"));
    in = pc.getFirstInputFilters();
    // With first on, input 1 gets only its own filter, whose mark is first written as true; input
    // 2 keeps the shared list, starting with XMLFilterImpl since strip is off.
    assertEquals(1, in.length);
    assertEquals("true", transformerParameter(in[0], "mark"));
    assertEquals(XMLFilterImpl.class, pc.getSecondInputFilters()[0].getClass());
    assertTrue(pc.getComparatorFeature(FEATURE + "deltaV2"));
    // The overridden mark reaches both the output property and the output stylesheet.
    assertEquals("over", pc.getOutputProperty("doctype-system"));
    assertEquals("over", ((TransformerHandler) pc.getOutputFilters()[0]).getTransformer().getParameter("mark"));
  }

  @Test
  public void refusals() throws Exception {
    // loading: no system id, an element the DTD does not allow, no DTD at all
    assertThrows(SimpleException.class, () -> new DxpConfig(new InputSource(new StringReader("<comparatorPipeline/>"))));
    assertThrows(SAXParseException.class, () -> new DxpConfig(dxp("<inputFilter/>")));
    File noDoctype = tmp.newFile();
    Files.writeString(noDoctype.toPath(), "<comparatorPipeline/>");
    assertThrows(SAXParseException.class, () -> new DxpConfig(noDoctype));
    InputSource other = new InputSource(new StringReader("<otherPipeline/>"));
    // Constructed with null and false, unlike the other cases, and with a root other than
    // comparatorPipeline; the failure is InvalidPipelineException.
    assertThrows(InvalidPipelineException.class,
        () -> new DxpConfig(other, null, false).buildComparatorWithDefaults());

    // building: parameter values and references, unique names, unknown names
    String params = "<pipelineParameters><booleanParameter name=\"p\" defaultValue=\"true\"/></pipelineParameters>";
    String feature = "<comparatorFeatures><feature name=\"" + FEATURE + "isFullDelta\" ";
    // A feature given both literalValue and parameterRef is refused, and so is one given neither.
    assertThrows(ParameterValueException.class, () -> new DxpConfig(dxp(params + feature
        + "literalValue=\"true\" parameterRef=\"p\"/></comparatorFeatures>")).buildComparatorWithDefaults());
    assertThrows(ParameterValueException.class, () -> new DxpConfig(dxp(params + feature
        + "/></comparatorFeatures>")).buildComparatorWithDefaults());
    // q is not a declared parameter.
    assertThrows(ParameterReferenceException.class, () -> new DxpConfig(dxp(params + feature
        + "parameterRef=\"q\"/></comparatorFeatures>")).buildComparatorWithDefaults());
    // An unknown comparator feature name gives ResourceException.
    assertThrows(ResourceException.class, () -> new DxpConfig(dxp("<comparatorFeatures><feature name=\""
        + FEATURE + "noSuchFeature\" literalValue=\"true\"/></comparatorFeatures>")).buildComparatorWithDefaults());
    String filter = "<inputFilters><filter><class name=\"org.xml.sax.helpers.XMLFilterImpl\"/></filter></inputFilters>";
    // Two parameters sharing the name p, even of different kinds, are refused.
    assertThrows(DetailedException.class, () -> new DxpConfig(dxp("<pipelineParameters>"
        + "<booleanParameter name=\"p\" defaultValue=\"true\"/><stringParameter name=\"p\" defaultValue=\"x\"/>"
        + "</pipelineParameters>" + filter)).buildComparatorWithDefaults());
    // An unknown filter class surfaces as ClassNotFoundException itself, unwrapped.
    assertThrows(ClassNotFoundException.class, () -> new DxpConfig(dxp(filter.replace("XMLFilterImpl", "NoSuchFilter")))
        .buildComparatorWithDefaults());
    // A stylesheet resource that cannot be found gives PositionException.
    assertThrows(PositionException.class, () -> new DxpConfig(dxp(
        "<inputFilters><filter><resource name=\"no/such.xsl\"/></filter></inputFilters>")).buildComparatorWithDefaults());
  }
}
