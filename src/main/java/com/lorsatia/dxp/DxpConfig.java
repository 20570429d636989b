package com.lorsatia.dxp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Represents a loaded DXP file.
 * A DXP configuration can be loaded once and reused for multiple LorsaTia operations.
 */

public class DxpConfig {

    /**
     * Build a comparator configuration from the supplied input source.
     * @param dxpIn the input source for the dxp, must have it's systemId set,
     * to allow any relative references in the dxp to resolve correctly
     * @throws ParserConfigurationException if the parser cannot be configured as required
     * @throws IOException if there's some kind of IO problem
     * @throws SAXException if the XML being processed is not well formed
     * @throws SimpleException if the systemId of the supplied inputSource is not set
     */
    public DxpConfig(InputSource dxpIn)
        throws ParserConfigurationException, IOException, SAXException, SimpleException {
        // Relative references inside the dxp can only resolve against a systemId, so this
        // constructor rejects a source without one before any parsing starts.
        if (dxpIn.getSystemId() == null) {
            throw new SimpleException(
                    "The DXP InputSource MUST have it's SystemId set to enable relative URLs to be resolved");
        }
        systemId  = dxpIn.getSystemId();
        parseDocument(dxpIn, null, true);
    }
    
    /**
     * Build a comparator configuration from the supplied dxp file.
     * @param dxpFile the file to load
     * @throws ParserConfigurationException if the parser cannot be configured as required
     * @throws IOException if there's some kind of IO problem
     * @throws SAXException if the XML being processed is not well formed
     */
    public DxpConfig(File dxpFile)
        throws ParserConfigurationException, IOException, SAXException {
        // The file: URL of the dxp becomes the base for its relative references. The
        // try-with-resources closes the stream after parsing, even if parsing throws.
        systemId = dxpFile.toURL().toString();
        try (FileInputStream in = new FileInputStream(dxpFile)) {
            InputSource inputSource = new InputSource(in);
            inputSource.setSystemId(systemId);
            parseDocument(inputSource, null, true);
        }
    }

    /**
     * Build a comparator configuration from the supplied input source.
     * @param dxpIn the input source for the dxp, must have it's systemId set,
     * to allow any relative references in the dxp to resolve correctly
     * @param entityResolver the entity resolver to use when loading and validating the dxp document
     * @param doValidate switch validation on / off for the parsing of the dxp document
     * @throws ParserConfigurationException if the parser cannot be configured as required
     * @throws IOException if there's some kind of IO problem
     * @throws SAXException if the XML being processed is not well formed, 
     *   or is invalid and doValidate is true
     */
    public DxpConfig(InputSource dxpIn, EntityResolver entityResolver, boolean doValidate) throws ParserConfigurationException, IOException, SAXException  {        
        // Unlike the single-argument InputSource constructor, a null systemId is accepted here.
        // Relative references then have no base, and getSystemId and toString return null.
        systemId = dxpIn.getSystemId();
        parseDocument(dxpIn, entityResolver, doValidate);
    }    
    
    
    /**
     * Parses the dxp and keeps only its document element. root is assigned only when parsing
     * succeeds, so a failed constructor leaves no half-built configuration.
     */
    private void parseDocument(InputSource dxpIn, EntityResolver entityResolver, boolean doValidate)
        throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setValidating(doValidate);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // A null resolver makes the builder fall back to its default entity resolution.
        documentBuilder.setEntityResolver(entityResolver);
        // Warnings and recoverable errors are rethrown as well as fatal ones. With validation on,
        // any validity problem aborts the load instead of being reported and ignored.
        ErrorHandler errorHandler = new ErrorHandler() {

            public void warning(SAXParseException exception) throws SAXException {
                throw exception;
            }

            public void error(SAXParseException exception) throws SAXException {
                throw exception;
            }

            public void fatalError(SAXParseException exception) throws SAXException {
                throw exception;
            }

        };
        documentBuilder.setErrorHandler(errorHandler);

        try {
            root = documentBuilder.parse(dxpIn).getDocumentElement();
        } catch (SAXException exception) {
            throw exception;
        }

    }

    /**
     * Is the configuration a comparator pipeline.
     * This method allows you to check what you are looking at is a Comparator pipeline.
     * @return boolean is the configuration a comparator pipeline
     */
    public boolean isComparatorPipeline() {
        // getTagName returns the qualified name, so a prefixed root element such as
        // x:comparatorPipeline does not match.
        return (root.getTagName().equals("comparatorPipeline"));
    }

    /**
     * Get the value of the dxp's id attribute.
     * @return String with the value of the attribute.
     */
    public String getId() {
        // A missing attribute yields an empty string, not null.
        return (root.getAttribute("id"));
    }

    /**
     * Get the system id the dxp was loaded from.
     * @return String with the system id.
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * Get the value of the dxp's description attribute.
     * @return String with the value of the attribute.
     */
    public String getDescription() {
        return (root.getAttribute("description"));
    }

    /**
     * Get pipeline parameters - Boolean values only.
     * @return a Map with the pipeline's Boolean parameters values
     */
    public Map getBooleanParameters() {
        // getElementsByTagName searches all descendants, so booleanParameter elements nested at
        // any depth under pipelineParameters are included. With duplicate names the later one
        // wins. Any defaultValue other than "true" (case ignored), including a missing one, gives
        // false.
        Element parameterElem = findSingleElement(root, "pipelineParameters");
        Map<String, Boolean> parms = new HashMap<String, Boolean>();

        if (parameterElem != null) {
            NodeList boolNodeList = (parameterElem).getElementsByTagName("booleanParameter");
            for (int i = 0; i < boolNodeList.getLength(); i++) {
                Element elem = (Element) boolNodeList.item(i);

                String name = elem.getAttribute("name");
                Boolean value = Boolean.valueOf(elem.getAttribute("defaultValue"));
                parms.put(name, value);
            }
        }

        return parms;
    }

    /**
     * Get pipeline parameters - String values only.
     * @return a Map with the pipeline's String parameters values
     */
    public Map getStringParameters() {
        // Same lookup as the boolean parameters. A missing defaultValue gives an empty string, and
        // with duplicate names the later one wins.
        Element parameterElem = findSingleElement(root, "pipelineParameters");
        Map<String, String> parms = new HashMap<String, String>();
        if (parameterElem != null) {
            NodeList stringNodeList = (parameterElem).getElementsByTagName("stringParameter");
            for (int i = 0; i < stringNodeList.getLength(); i++) {
                Element elem = (Element) stringNodeList.item(i);

                String name = elem.getAttribute("name");
                String value = elem.getAttribute("defaultValue");
                parms.put(name, value);
            }
        }

        return parms;
    }

    /**
     * Get the full description for the configuration, including available options.
     * @return A string with the full description
     */
    public String getFullDescription() {

        // Returns "" when there is not exactly one fullDescription element, even if parameters
        // carry descriptions. Only direct text children are joined: text inside child elements is
        // dropped, and CDATA sections are skipped because they are not TEXT_NODE.
        Element fullDescription = findSingleElement(this.root, "fullDescription");
        String result = "";

        if (fullDescription != null) {
            NodeList docNodeList = fullDescription.getChildNodes();
            for (int i = 0; i < docNodeList.getLength(); i++) {
                if (docNodeList.item(i).getNodeType() == Node.TEXT_NODE) {
                    result += docNodeList.item(i).getNodeValue();
                }
            }

            Element parameterElem = findSingleElement(this.root, "pipelineParameters");
            String options = "";
            if (parameterElem != null) {
                NodeList boolNodeList = (parameterElem).getElementsByTagName("booleanParameter");
                for (int i = 0; i < boolNodeList.getLength(); i++) {
                    Element elem = (Element) boolNodeList.item(i);
                    // findSingleElement searches descendants, so a parameter with two description
                    // elements is left out of the options list.
                    Element description = findSingleElement(elem, "description");
                    if (description != null) {

                        String name = elem.getAttribute("name");
                        NodeList descriptionNodeList = description.getChildNodes();
                        for (int j = 0; j < descriptionNodeList.getLength(); j++) {
                            if (descriptionNodeList.item(j).getNodeType() == Node.TEXT_NODE) {
                                // Each text node adds its own line, so a description split into
                                // several text nodes appears as several "name: ..." lines.
                                options += (name + ": " + descriptionNodeList.item(j).getNodeValue()
                                        + "\n");
                            }
                        }

                    }

                }
                NodeList stringNodeList = (parameterElem).getElementsByTagName("stringParameter");
                for (int i = 0; i < stringNodeList.getLength(); i++) {
                    Element elem = (Element) stringNodeList.item(i);
                    Element description = findSingleElement(elem, "description");
                    if (description != null) {

                        String name = elem.getAttribute("name");
                        NodeList descriptionNodeList = description.getChildNodes();
                        for (int j = 0; j < descriptionNodeList.getLength(); j++) {
                            if (descriptionNodeList.item(j).getNodeType() == Node.TEXT_NODE) {
                                options += (name + ": " + descriptionNodeList.item(j).getNodeValue()
                                        + "\n");
                            }
                        }

                    }

                }
            }

            // For example, one boolean parameter "indent" described as "pretty print" gives the
            // text, then a blank line, "Options for this configuration are: ", a blank line and
            // "indent: pretty print".
            if (options.equals("")) {
                result += "\n\nThere are no options for this configuration.";
            } else {
                result += "\n\nOptions for this configuration are: ";
                result += "\n\n" + options;
            }

        }
        return result;
    }

    /**
     * Get preferred templates output extension (including dot).
     * @return Preferred output extension (".html", etc).
     */
    public String getOutputFileExtension() {
        // "html" becomes ".html" and ".txt" is kept. A missing element, an empty attribute or two
        // outputFileExtension elements all give ".xml".
        String result = ".xml";

        Element extensionElem = findSingleElement(this.root, "outputFileExtension");
        if (extensionElem != null) {
            result = extensionElem.getAttribute("extension");
        }

        if (result.equals("")) {
            result = ".xml";
        } else if (!result.startsWith(".")) {
            result = "." + result;
        }

        return result;
    }

    // Decide whether a filter applies, from its if/unless attributes and the boolean parameters.

    private boolean evaluateFilter(Element filterElem, Map defaultParms, Map overriddenParms) {
        // An "if" condition defaults to true and an "unless" condition to false, so a blank or
        // unknown parameter name never excludes a filter. Overrides take precedence over defaults
        // and must hold Boolean values. Example: if="a" unless="b" with a=true and b=false
        // applies; with b=true it does not.
        if (filterElem == null || !(filterElem.getTagName().equals("filter"))) {
            throw new InternalException(
                "Internal Error: filterConditional only operates on filters");
        }
        if (defaultParms == null) {
            throw new InternalException(
                "Internal Error: must specify boolean params map in filterConditional");
        }

        Attr ifAttr = filterElem.getAttributeNode("if");
        Attr unlessAttr = filterElem.getAttributeNode("unless");

        boolean condition = true;
        boolean negatedCondition = false;
        if (ifAttr != null) {
            String condName = ifAttr.getValue();
            if (!condName.trim().equals("")) {
                if (overriddenParms != null && overriddenParms.get(condName) != null) {
                    condition = (Boolean) overriddenParms.get(condName);
                } else if (defaultParms.get(condName) != null) {
                    condition = (Boolean) defaultParms.get(condName);

                }
            }
        }

        if (unlessAttr != null) {
            String negCondName = unlessAttr.getValue();
            if (!negCondName.trim().equals("")) {
                if (overriddenParms != null && overriddenParms.get(negCondName) != null) {
                    negatedCondition = (Boolean) overriddenParms.get(negCondName);
                } else if (defaultParms.get(negCondName) != null) {
                    negatedCondition = (Boolean) defaultParms.get(negCondName);

                }
            }
        }
        return condition && !negatedCondition;
    }

    /**
     * Optionally provide the URIResolver to use to resolve any references in filter definitions.
     * @param uriResolver URIResolver to use whilst loading this DXP
     */
    public void setUriResolver(URIResolver uriResolver) {
        this.uriResolver = uriResolver;
    }

    // Utility method to allow us to find single config elements
    // in the DXP xml file.

    private Element findSingleElement(Element parent, String name) {
        NodeList nodeList = parent.getElementsByTagName(name);
        if (nodeList == null) {
            return null;
        }

        if (nodeList.getLength() != 1) {
            return null;
        }

        return (Element) nodeList.item(0);
    }

    /**
     * Build a - comparator configuration from the DXP file and overridden parameters.
     * @param booleanParameters Map the boolean parameters - keys are parameter names, values are boolean values
     * @param stringParameters Map of string parameters - keys are parameter names, values are string values
     * @return Comparator defined by DXP for this pipeline
     * @throws InvalidPipelineException if this dxp does not describe a comparator pipeline
     * @throws ClassNotFoundException if a filter class was not found
     * @throws PositionException if a filter could not be loaded
     * @throws DetailedException if parameter names are not unique across string and boolean parameters
     * @throws ParameterValueException if a parameter, feature or property has too many or too few value attributes
     * @throws ParameterReferenceException if a referenced parameter does not exist
     * @throws MalformedURLException if a filter url is malformed
     */
    public PipelinedComparator buildComparator(Map booleanParameters, Map stringParameters)
        throws ClassNotFoundException, MalformedURLException, WrappedException, ClassException,
        MethodSignatureException, ConfigurationException2, PositionException, ValuedException,
        ResourceException, FlaggedException, KeyedException, ClassLoadException,
        ParameterValueException, DetailedException, ParameterReferenceException,
        InvalidPipelineException {

        // Either override map may be null. Each filter group is read in document order from its
        // element children, and filters whose conditions fail are left out.
        if (!isComparatorPipeline())
            throw new InvalidPipelineException(
                    "THe dxp file '" + getSystemId() + "' does not specify a comparator pipeline");

        // Defaults are read afresh from the DOM on each call and the DOM is never changed, so one
        // DxpConfig can build any number of comparators.
        Map defaultBooleanParms = getBooleanParameters();
        Map defaultStringParms = getStringParameters();

        List<FilterSource> inputFilters = new ArrayList<FilterSource>();
        Element inputFiltersElem = findSingleElement(root, "inputFilters");

        if (inputFiltersElem != null) {
            NodeList nodeList = inputFiltersElem.getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                // Whitespace and comments between filters are skipped. Every element child must be
                // a filter element, because evaluateFilter throws InternalException for anything
                // else.
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element currentElem = (Element) nodeList.item(i);

                    if (evaluateFilter(currentElem, defaultBooleanParms, booleanParameters)) {
                        inputFilters.add(loadFilterSource(currentElem, defaultBooleanParms,
                                booleanParameters, defaultStringParms, stringParameters));
                    }
                }
            }

        }

        List<FilterSource> firstInputFilters = new ArrayList<FilterSource>();
        Element input1FiltersElem = findSingleElement(root, "input1Filters");

        if (input1FiltersElem != null) {
            NodeList nodeList = input1FiltersElem.getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element currentElem = (Element) nodeList.item(i);

                    if (evaluateFilter(currentElem, defaultBooleanParms, booleanParameters)) {
                        firstInputFilters.add(loadFilterSource(currentElem, defaultBooleanParms,
                                booleanParameters, defaultStringParms, stringParameters));
                    }
                }
            }

        }

        List<FilterSource> secondInputFilters = new ArrayList<FilterSource>();
        Element input2FiltersElem = findSingleElement(root, "input2Filters");
        if (input2FiltersElem != null) {
            NodeList nodeList = input2FiltersElem.getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element currentElem = (Element) nodeList.item(i);

                    if (evaluateFilter(currentElem, defaultBooleanParms, booleanParameters)) {
                        secondInputFilters.add(loadFilterSource(currentElem, defaultBooleanParms,
                                booleanParameters, defaultStringParms, stringParameters));
                    }
                }
            }

        }

        List<FilterSource> finalResultFilters = new ArrayList<FilterSource>();
        Element outputFiltersElem = findSingleElement(root, "outputFilters");

        if (outputFiltersElem != null) {
            NodeList nodeList = outputFiltersElem.getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element currentElem = (Element) nodeList.item(i);

                    if (evaluateFilter(currentElem, defaultBooleanParms, booleanParameters)) {
                        finalResultFilters.add(loadFilterSource(currentElem, defaultBooleanParms,
                                booleanParameters, defaultStringParms, stringParameters));
                    }
                }
            }

        }

        PipelinedComparator result = new PipelinedComparator();
        if (uriResolver != null) {
            result.setURIResolver(uriResolver);
        }

        Element parent = findSingleElement(root, "comparatorFeatures");
        if (parent != null) {

            NodeList nodeList = parent.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element prop = (Element) nodeList.item(i);
                    String name = prop.getAttribute("name");
                    // References here resolve against boolean parameters. Each child must be a
                    // feature element, since only that tag turns literalValue into a Boolean for
                    // this cast.
                    boolean value = (Boolean) getEffectiveParameterValue(prop, defaultBooleanParms,
                            booleanParameters);
                    result.setComparatorFeature(name, value);
                }
            }

        }

        parent = findSingleElement(root, "outputProperties");
        if (parent != null) {

            NodeList nodeList = parent.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element prop = (Element) nodeList.item(i);
                    String name = prop.getAttribute("name");
                    // References resolve only against string parameters, so a parameterRef naming
                    // a boolean parameter fails unless a string override supplies it.
                    String value = (String) getEffectiveParameterValue(prop, defaultStringParms,
                            stringParameters);
                    result.setOutputProperty(name, value);
                }
            }

        }

        parent = findSingleElement(root, "parserFeatures");
        if (parent != null) {

            NodeList nodeList = parent.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element prop = (Element) nodeList.item(i);
                    String name = prop.getAttribute("name");
                    // As with comparator features, children must be feature elements so that the
                    // value is a Boolean.
                    boolean value = (Boolean) getEffectiveParameterValue(prop, defaultBooleanParms,
                            booleanParameters);
                    result.setFeature(name, value);
                }
            }
        }

        // Empty input groups leave those lists unset on the comparator. The output filters are
        // always set, even when the list is empty.
        try {
            if (inputFilters.size() > 0)
                result.setInputFilters(inputFilters);

            if (firstInputFilters.size() > 0)
                result.setFirstInputFilters(firstInputFilters);

            if (secondInputFilters.size() > 0)
                result.setSecondInputFilters(secondInputFilters);

            result.setOutputFilters(finalResultFilters);

        } catch (TypedException e) {
            throw new InternalException("Internal Error: unexpected exception", e);
        } catch (com.lorsatia.dxp.ClassLoadException e) {
            throw e;
        } catch (com.lorsatia.dxp.PositionException e) {
            throw e;
        } catch (com.lorsatia.dxp.ValuedException e) {
            throw e;
        }

        return result;
    }

    /**
     * Build a Comparator configuration using only default parameters from the DXP file.
     * @return the Comparator with default properties
     * @throws InvalidPipelineException this dxp does not describe a comparator pipeline
     * @throws ClassNotFoundException if a filter class is not found
     * @throws PositionException if a filter could not be loaded
     * @throws DetailedException if parameter names are not unique across string and boolean parameters
     * @throws ParameterValueException if a parameter, feature or property has too many or too few value attributes
     * @throws ParameterReferenceException is there is a problem with a reference to a parameter
     * @throws MalformedURLException if a filter url is malformed
     */
    public PipelinedComparator buildComparatorWithDefaults()
        throws ClassNotFoundException, MalformedURLException, WrappedException, ClassException,
        MethodSignatureException, ConfigurationException2, PositionException, ValuedException,
        ResourceException, FlaggedException, KeyedException, ClassLoadException,
        ParameterValueException, DetailedException, ParameterReferenceException,
        InvalidPipelineException {
        // Null maps mean every condition and reference uses the defaults declared in the dxp.
        return buildComparator(null, null);
    }

    // Create a filter source for a filter element of the dxp config

    private FilterSource loadFilterSource(Element filterElem, Map defaultBooleanParms,
        Map booleanParameters, Map defaultStringParms, Map stringParameters)
        throws ClassNotFoundException, MalformedURLException, PositionException, DetailedException,
        ParameterValueException, ParameterReferenceException {
        // Only the first element child of the filter defines its source. The source element
        // therefore has to come before any parameter elements, or the first parameter is taken as
        // the source and rejected.
        Element child = null;
        NodeList childNodes = filterElem.getChildNodes();
        boolean foundFilter = false;
        for (int i = 0; i < childNodes.getLength() && !foundFilter; i++) {
            if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                child = (Element) childNodes.item(i);
                foundFilter = true;
            }
        }

        if (!foundFilter) {
            throw new InternalException("Internal Error: No filters specified");
        }

        FilterSource result = null;

        boolean compiled = false;

        // saxonCompiled is read for http, file and resource sources and is ignored for class.
        Attr compiledAttr = child.getAttributeNode("saxonCompiled");
        if (compiledAttr != null) {
            compiled = Boolean.parseBoolean(compiledAttr.getValue());
        }

        if (child.getTagName().equals("class")) {
            // Class.forName here uses the class loader that loaded DxpConfig.
            result = new FilterSource(Class.forName(child.getAttribute("name")));
        } else if (child.getTagName().equals("http")) {
            if (compiled) {
                ObjectInputStream ois = null;
                String urlStr = child.getAttribute("url");
                try {
                    // A malformed URL is an IOException, so in the compiled branch it is reported
                    // as a PositionException. The stream is closed by loadCompiledTemplates.
                    URL url = new URL(urlStr);
                    ois = new ObjectInputStream(url.openStream());
                } catch (IOException e) {
                    throw new PositionException("Could not load the url '" + urlStr + "'", e,
                            urlStr);
                }
                result = new FilterSource(loadCompiledTemplates(urlStr, ois));
            } else {
                // Here a malformed URL propagates as the declared MalformedURLException.
                result = new FilterSource(new URL(child.getAttribute("url")));
            }

        } else if (child.getTagName().equals("file")) {

            if (compiled) {
                ObjectInputStream ois = null;
                String fileName = child.getAttribute("path");
                try {
                    // A relative path resolves against the working directory, not against the dxp
                    // systemId. The same applies to the File below.
                    ois = new ObjectInputStream(new FileInputStream(fileName));
                } catch (IOException e) {
                    throw new PositionException("Could not load the file '" + fileName + "'", e,
                            fileName);
                }
                result = new FilterSource(loadCompiledTemplates(fileName, ois));
            } else {
                result = new FilterSource(new File(child.getAttribute("path")));
            }
        } else if (child.getTagName().equals("resource")) {
            String resource = child.getAttribute("name");
            StreamSource source = null;
            URL url = null;
            // ClassLoader.getResource expects names without a leading slash. The fallback keeps
            // the original name, so "/x.xsl" is looked up from the classpath root and "x.xsl"
            // relative to this class's package.
            String resourceName = (resource.startsWith("/")) ? resource.substring(1) : resource;
            url = Thread.currentThread().getContextClassLoader().getResource(resourceName);
            if (url == null)
                url = getClass().getResource(resource);
            if (url == null)
                throw new PositionException(
                        "Could not find the Resource '" + resource + "'", null, resource);

            if (compiled) {
                ObjectInputStream ois = null;

                try {
                    ois = new ObjectInputStream(url.openStream());
                } catch (IOException e) {
                    throw new PositionException(
                            "Could not load the resource '" + resource + "'", e, resource);
                }
                result = new FilterSource(loadCompiledTemplates(resource, ois));
            } else {
                // Compiling from the resource URL string gives the stylesheet a base URI for its
                // relative imports.
                source = new StreamSource(url.toString());
                Templates templates = null;
                try {
                    TransformerFactory tfactory = TransformerFactory.newInstance();
                    // IkvmResourceResolver is used only when no resolver was supplied and the URL
                    // uses the ikvmres: scheme.
                    if (uriResolver != null)
                        tfactory.setURIResolver(uriResolver);
                    else if (url.toString().startsWith("ikvmres:"))
                        tfactory.setURIResolver(new IkvmResourceResolver());
                    templates = tfactory.newTemplates(source);
                } catch (TransformerConfigurationException e) {
                    throw new PositionException(
                            "Problem constructing filter template from resource '" + resource + "'",
                            e, resource);
                }
                result = new FilterSource(templates);
            }
        } else {
            throw new InternalException("Internal Error: Filter child is not a valid element");

        }

        if (result != null) {
            Map allowedParms = new HashMap();
            int booleanLen = 0;
            int stringLen = 0;
            if (defaultBooleanParms != null) {
                allowedParms.putAll(defaultBooleanParms);
                booleanLen = defaultBooleanParms.size();
            }
            if (defaultStringParms != null) {
                allowedParms.putAll(defaultStringParms);
                stringLen = defaultStringParms.size();
            }

            // Name clashes show up as a smaller merged map. Example: booleans {a, b} and strings
            // {b, c} merge to 3 entries, fewer than 4, so this throws. The check runs for each
            // filter that passes its conditions.
            if (allowedParms.size() < booleanLen + stringLen)
                throw new DetailedException(
                        "Parameter names must be unique across stringParameters and booleanParameters");

            // Overrides are not checked for clashes. A string override replaces a boolean override
            // of the same name. The map stays null when both override maps are null.
            Map overriddenParms = null;
            if (booleanParameters != null) {
                if (overriddenParms == null)
                    overriddenParms = new HashMap();
                overriddenParms.putAll(booleanParameters);

            }
            if (stringParameters != null) {
                if (overriddenParms == null)
                    overriddenParms = new HashMap();
                overriddenParms.putAll(stringParameters);
            }

            // Only parameter children become filter parameters. Boolean values are stored as
            // "true" or "false", and literal values stay as written.
            NodeList childNodes2 = filterElem.getChildNodes();
            for (int i = 0; i < childNodes2.getLength(); i++) {
                if (childNodes2.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element) childNodes2.item(i);
                    if (elem.getTagName().equals("parameter")) {
                        String name = elem.getAttribute("name");

                        Object value = getEffectiveParameterValue(elem, allowedParms,
                                overriddenParms);

                        String stringValue = null;
                        if (value instanceof Boolean) {
                            stringValue = value.toString();
                        } else {
                            stringValue = (String) value;
                        }

                        result.setParameter(name, stringValue);
                    }
                }
            }
        }
        return result;
    }

    // Load a pre-compiled Saxon stylesheet by calling the PreparedStylesheet method
    // loadCompiledStylesheet through reflection

    private Templates loadCompiledTemplates(String fileName, ObjectInputStream ois)
        throws PositionException {
        // Saxon is reached through reflection, so it is needed only when a compiled stylesheet is
        // actually loaded. The method is static, so the receiver passed to invoke is ignored.
        Class preparedStyleSheetClass = null;
        Class configurationClass = null;
        Object configurationObject = null;
        Method loadCompiledStylesheet = null;
        Templates templatesResult = null;
        String exceptionMsg = "net.sf.saxon not present on the classpath, cannot load compiled stylesheet";

        try {
            preparedStyleSheetClass = Class.forName("net.sf.saxon.PreparedStylesheet");
            configurationClass = Class.forName("net.sf.saxon.Configuration");
            configurationObject = configurationClass.newInstance();
            loadCompiledStylesheet = preparedStyleSheetClass.getMethod("loadCompiledStylesheet",
                    new Class[] {configurationClass, ObjectInputStream.class});
            templatesResult = (Templates) loadCompiledStylesheet.invoke(preparedStyleSheetClass,
                    new Object[] {configurationObject, ois});
        } catch (ClassNotFoundException exception) {
            throw new PositionException(exceptionMsg, null, fileName);
        } catch (NoSuchMethodException exception) {
            throw new PositionException("Could not load compiled stylesheet", exception, fileName);
        } catch (IllegalAccessException exception) {
            throw new PositionException("Could not load compiled stylesheet", exception, fileName);
        } catch (InvocationTargetException exception) {
            // InvalidClassException means the serialized stylesheet does not match the Saxon
            // classes on the classpath. It is reported without the cause.
            if (exception.getCause() instanceof InvalidClassException) {
                throw new PositionException(
                        "Cannot load compiled stylesheet with this version of saxon. " +
                        "Please use the version supplied in the distribution zip.",
                        null, fileName);
            }
            throw new PositionException("Could not load compiled stylesheet", exception, fileName);
        } catch (InstantiationException exception) {
            throw new PositionException("Could not load compiled stylesheet", exception, fileName);
        } finally {
            // the stream is finished with once the stylesheet has loaded or failed to load
            try {
                ois.close();
            } catch (IOException exception) {
            }
        }

        return templatesResult;
    }

    // Given a parameter element determine the value to be applied.

    private Object getEffectiveParameterValue(Element parm, Map allowedParms, Map overriddenParms)
        throws ParameterValueException, ParameterReferenceException {
        // Exactly one of literalValue and parameterRef must be present. An override is used only
        // when it holds a non-null value; otherwise the allowed defaults apply. Referenced values
        // keep their stored type, Boolean or String. Example: parameterRef="indent" with override
        // indent=false and default indent=true gives false.
        if (allowedParms == null) {
            throw new InternalException(
                    "Internal Error:  getEffectiveParameterValue parameters argument must not be null");
        }
        String name = parm.getAttribute("name");
        String tagName = parm.getTagName();

        Object result = null;
        Attr literalValueAttr = parm.getAttributeNode("literalValue");
        Attr parameterRefAttr = parm.getAttributeNode("parameterRef");

        if (literalValueAttr != null && parameterRefAttr != null) {
            throw new ParameterValueException(
                    "Too many attributes on '" + name + "' " + tagName, name, tagName);
        }

        if (literalValueAttr == null && parameterRefAttr == null) {
            throw new ParameterValueException(
                    "Too few attributes on '" + name + "' " + tagName, name, tagName);

        }

        if (literalValueAttr != null) {
            if (tagName.equals("feature")) {
                // Only feature literals become Boolean: "true" in any case gives true, and
                // anything else gives false.
                result = Boolean.valueOf(literalValueAttr.getValue());
            } else {
                result = literalValueAttr.getValue();
            }
        } else if (parameterRefAttr != null) {
            String reference = parameterRefAttr.getValue();

            if (overriddenParms != null && overriddenParms.get(reference) != null) {
                result = overriddenParms.get(reference);
            } else if (allowedParms.get(reference) != null) {
                result = allowedParms.get(reference);
            } else {
                throw new ParameterReferenceException("Referenced parameter does not exist for '" +
                                                      name + "' " + tagName, name, tagName);
            }
        } else {
            throw new InternalException("Internal logic error in " + tagName + " processing");
        }

        return result;
    }
    
    @Override
    public String toString() {
        // Null when the dxp was loaded through the three-argument constructor without a systemId.
        return getSystemId();
    }

    private Element root;
    private String systemId;
    /**
     * Must be set before buildComparator for filters and the comparator built by that call to use
     * it.
     */
    private URIResolver uriResolver = null;

}
