package com.lorsatia.dxp;

import com.lorsatia.api.ComparatorCreationException;
import com.lorsatia.api.ComparatorFactory;
import com.lorsatia.pipe.XMLPushFilter;
import com.lorsatia.pipe.XMLPushFilterAdapter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The PipelinedComparator class compares two XML documents, passing each
 * input through an optional chain of input filters and the comparison
 * result through an optional chain of output filters. Filters may be given
 * as XSLT templates, stylesheet files or URLs, filter classes or
 * parameterized filter sources.
 */
public class PipelinedComparator {

	// --- Variables for input filters --------------

	/**
	 * Holds the first input filters - these are applied to the first input
	 * source
	 */
	private XMLFilter [] firstInputFilters = new XMLFilter[0];

	/**
	 * Holds the second input filters - these are applied to the second input
	 * source
	 */
	private XMLFilter [] secondInputFilters = new XMLFilter[0];

	/**
	 * The mode values work as bit flags. firstInputMode is 1, secondInputMode is 2, and
	 * bothInputsMode is 3, that is 1 | 2. The setFilters helpers compare against these values.
	 */
	private final int firstInputMode = 1;

	private final int secondInputMode = 2;

	private final int bothInputsMode = 3;

	
	// --- Variables for output filter ----------------

	/**
	 * This variable is used to hold all the user configured output filters
	 */
	private Object [] outputFilters = new Object[0];

	private SAXTransformerFactory transformerFactory;

	private XMLReader xmlReader;

	// URIResolver applied to the filter transforms
	private URIResolver uriResolver = null; 

	// these two constants - used to control features
	private final boolean alwaysTrue = true;

	private final boolean alwaysFalse = false;

	// Parser feature names
	private final String namespacesFeature = "http://xml.org/sax/features/namespaces";

	private final String namespacePrefixesFeature = "http://xml.org/sax/features/namespace-prefixes";

	// --- Lists for Features ------------------------

	/**
	 * feature Values from invocations of setFeatures()
	 */
	private Map featureValues = new HashMap();

	// ----------------------------------------------

	/**
	 * property values from invocations of setProperty()
	 */
	private Map propertyValues = new HashMap();

	// --- Comparator features -------------------------

	/**
	 * Set isFullDelta feature
	 */
	private boolean isFullDelta = false;

	private final String isFullDeltaFeature = "http://lorsatia.com/api/feature/isFullDelta";

	/**
	 * Set enhancedMatch1 feature
	 */
	private boolean enhancedMatch1 = alwaysTrue;

	private final String enhancedMatch1Feature = "http://lorsatia.com/api/feature/enhancedMatch1";

	/**
	 * Set enhancedMatch2 feature
	 */
	private boolean enhancedMatch2 = alwaysFalse;

	private final String enhancedMatch2Feature = "http://lorsatia.com/api/feature/enhancedMatch2";

	/**
	 * Set ignoreVset feature
	 */
	private boolean ignoreVset = alwaysFalse;

	private final String ignoreVsetFeature = "http://lorsatia.com/api/feature/ignoreVset";

	/**
	 * Set deltaV2 feature
	 */
	private boolean deltaV2 = alwaysTrue;

	
	private final String deltaV2Feature = "http://lorsatia.com/api/feature/deltaV2";

	
	private boolean allowObjectsAsFilters = false;

	private final String allowObjectsAsFiltersFeature = "http://lorsatia.com/api/feature/allowObjectsAsFilters";

	
	// --- Output properties from setOutputProperty() -----------

	/**
	 * XSLT output properties
	 */
	private Properties outputProperties = new Properties();

	// ------------------- class methods --------------------------------------

	// --- uriResolver for input transforms ---------------------
	public void setURIResolver(URIResolver resolver) {
	  // The factory also gets the resolver, so stylesheets compiled after this call resolve
	  // includes and imports through it. Transformers built earlier only receive it when
	  // applyUriResolver runs at compare time.
	  this.uriResolver = resolver;
	  transformerFactory.setURIResolver(resolver);
	}

	public URIResolver getURIResolver() {
	  return uriResolver;
	}
	
	    
	/**
	 * Construct PipelinedComparator object.
	 * 
	 * @throws WrappedException wrapping ParserConfigurationException, SAXException -
	 *         if parser cannot be instantiated
	 * 
	 * @throws ConfigurationException2 - if the underlying JAXP factory is unable to
	 *         instantiate a new TransformerFactory, or it lacks a required feature
	 */
	public PipelinedComparator () throws WrappedException, ConfigurationException2 {

		// create a new transformer factory
		TransformerFactory factory;
		try {
			factory = TransformerFactory.newInstance();
		}
		catch (TransformerFactoryConfigurationError e) {
			throw new ConfigurationException2("Cannot instantiate a JAXP TransformerFactory", e);
		}

		// throw exception if a feature is not supported
		if (!factory.getFeature(SAXSource.FEATURE))
			throw new ConfigurationException2("TransformerFactory does not support 'SAXSource.FEATURE'");
		if (!factory.getFeature(SAXResult.FEATURE))
			throw new ConfigurationException2("TransformerFactory does not support 'SAXResult.FEATURE'");
		if (!factory.getFeature(StreamSource.FEATURE))
			throw new ConfigurationException2("TransformerFactory does not support 'StreamSource.FEATURE'");
		if (!factory.getFeature(StreamResult.FEATURE))
			throw new ConfigurationException2("TransformerFactory does not support 'StreamResult.FEATURE'");
		if (!factory.getFeature(SAXTransformerFactory.FEATURE_XMLFILTER))
			throw new ConfigurationException2("TransformerFactory does not support 'SAXTransformerFactory.FEATURE_XMLFILTER'");
		if (!factory.getFeature(SAXTransformerFactory.FEATURE))
			throw new ConfigurationException2("TransformerFactory does not support 'SAXTransformerFactory.FEATURE'");

		// This cast is valid because SAXTransformerFactory.FEATURE was confirmed above. The other
		// checks ensure SAX and stream sources and results, and XMLFilter creation, are all
		// available before any filter is built.
		transformerFactory = (SAXTransformerFactory) factory;
		// This listener covers stylesheet compilation through this factory. Each output handler
		// also gets its own listener when it is created.
		transformerFactory.setErrorListener(new PipelineErrorListener());

		// instantiate an XMLReader
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// The constructor's reader is not namespace aware and is only used to check names and
			// values given to setFeature and setProperty. Readers used for comparison are built in
			// createReader.
			disableExternalEntities(parserFactory);
			xmlReader = parserFactory.newSAXParser().getXMLReader();
		}
		catch (ParserConfigurationException e) {
			throw new WrappedException("Cannot create an XMLReader instance", e);
		}
		catch (SAXException e) {
			throw new WrappedException("Cannot create an XMLReader instance", e);
		}
	}

	/**
	 * Set a parser feature and remember it in this instance in a map featureValues. Note
	 * that the default features for the parser are:  namespaces => false, namespace-prefixes => true.
	 * The default for this PipelinedComparator class is namespaces (namespace aware) => true, namespace-prefixes => false.
	 * 
	 * @param name - The feature name, which is a fully-qualified URI.
	 * 
	 * @param enabled - The requested state of the feature (true, false).
	 * 
	 * @throws FlaggedException - attempt to set a feature to a value that is not allowed or not supported
	 * 
	 * @throws ResourceException - thrown if the feature is not recognized by the underlying parser.
	 *         The context of the ResourceException.getMessage is "The feature: " + name + " is not recognized or similar
	 * 
	 * @throws IllegalArgumentException - if name is null
	 */
	public void setFeature(String name, boolean enabled) throws FlaggedException, ResourceException, IllegalArgumentException {
		// Throw IllegalArgumentException if name parameter is null
		if (name == null)
			throw new IllegalArgumentException("null parameter not allowed");

		// The namespace features are fixed by this class. Namespaces may only be set to true, and
		// namespace-prefixes only to false. Setting either to its allowed value succeeds but is
		// not stored, because configureReader always applies the fixed values.
		if (name.equals(namespacesFeature)) {
			if (!enabled) { 
				throw new FlaggedException("Setting the PipelinedComparator parser feature: " + name + 
						" to " + enabled + " is not allowed", name, enabled );
			}
		}
		else if ( name.equals( namespacePrefixesFeature )) {
			if (enabled) {
				throw new FlaggedException("Setting the PipelinedComparator parser feature: " + name + " to " + enabled + " is not allowed", name, enabled);
			}
		}
		else {
			try {
				// The constructor's reader serves as a probe. The value is only stored, and later
				// copied to every comparison reader, if this reader accepts it.
				xmlReader.setFeature(name, enabled);
			}
			catch (SAXNotSupportedException e) {
				throw new FlaggedException("foo", name, enabled); 
			}
			catch (SAXNotRecognizedException e) {
				throw new ResourceException("The feature: " + name + " is not recognized by the parser currently in " +
						"use with the PipelinedComparator (" + xmlReader.getClass().getName() + ")", name);
			}
			// A feature set more than once keeps only its last value.
			featureValues.put(name, new Boolean(enabled));
		}
	}

	/**
	 * Get a parser feature from the PipelinedComparator class or the parser being used.
	 * 
	 * @param name - feature URI
	 * 
	 * @return the value of the feature (true, false). 
	 * 
	 * @throws ResourceException - thrown if the feature is not recognized by the underlying parser.
	 *         The context ResourceException.getMessage is "The feature: " + name + " is not recognized or similar
	 *         
	 * @throws IllegalArgumentException - if name is null
	 *         
	 */
	public boolean getFeature(String name) throws ResourceException, IllegalArgumentException {
		// Throw IllegalArgumentException if parameter name is null
		if (name == null)
			throw new IllegalArgumentException("null parameter not allowed");

		if (name.equals( namespacesFeature )) {
			// This always reports true and false for the two fixed namespace features, matching
			// what configureReader applies.
			return true;
		}
		else if (name.equals( namespacePrefixesFeature )) {
			return alwaysFalse;
		}
		else {
			// A stored value takes precedence. Otherwise the probe reader's current value is
			// reported, which need not equal the default of a reader built for a comparison.
			Object o = featureValues.get(name);
			if (o != null)
				return ((Boolean)o).booleanValue();
			else {
				try {
					return xmlReader.getFeature(name);
				} catch ( SAXNotRecognizedException e ) {
					throw new ResourceException("The feature: " + name + " is not recognized by the parser currently in " +
							"use with the PipelinedComparator", name);
				} catch ( SAXNotSupportedException e ) {
					throw new ResourceException("The feature: " + name + " is not recognized by the parser currently in " +
							"use with the PipelinedComparator", name);
				}
			}
		}
	}

	/**
	 * Sets the value of the named parser property. The name of the property is a non-null fully-qualified URI.
	 * The value of the property is (allowed) to be any object.  The property is passed to the
	 * parser and remembered for the readers created by the compare methods.
	 * 
	 * @param  name  The non-null fully-qualified URI name of the property.
	 * @param  value The value of the property.
	 * 
	 * @throws KeyedException - when property is not recognized (incorrect property name)
	 * 
	 * @throws TypeMismatchException - if the value type is not correct for corresponding property
	 * 
	 * @throws IllegalArgumentException - if name or object are null
	 */
	public void setProperty(String name, Object value) throws KeyedException, TypeMismatchException, IllegalArgumentException {

		if (name == null || value == null)
			throw new IllegalArgumentException("null parameter not allowed");

		try {
			// The property is stored only after the probe reader accepts it, so every stored value
			// is one that parser type takes.
			xmlReader.setProperty( name, value);
		}
		
		catch ( SAXNotSupportedException e ) {
			// catch a SAXNotSupported exception, and rethrow as a TypeMismatchException
			throw new TypeMismatchException("foo", name, value.getClass(), String.class);
		}
		
		catch ( SAXNotRecognizedException e ) {
			throw new KeyedException("The property: " + name + 
					" is not recognized by the parser currently in use with the PipelinedComparator (" + xmlReader.getClass().getName() + ")", name);
		}
		
		// if property is accepted by parser - remember value
		propertyValues.put(name, value);	
	}


	/**
	 * Gets the value of the named property.
	 * 
	 * @param name The non-null fully-qualified URI name of the property.
	 * 
	 * @return Object The value of the property.
	 * 
	 * @exception KeyedException If the property name is not recognized by the
	 *            parser, or cannot be retrieved.
	 * @exception IllegalArgumentException Thrown if name is null.
	 */
	public Object getProperty( String name )
	throws KeyedException, IllegalArgumentException {

		// Throw IllegalArgumentExceptioon if name is null
		if (name == null)
			throw new IllegalArgumentException("null parameter not allowed");

		// return the property if it has already been set
		Object o = propertyValues.get(name);
		// A null value cannot have been stored, because setProperty rejects null, so a null lookup
		// means the property was never set here.
		if (o != null)
			return o;

		// see if the property is recognized
		else {
			try {
				return xmlReader.getProperty( name );
			}

			catch ( SAXNotRecognizedException e ) {
				throw new KeyedException("The property:" + name + " is not recognized as a PipelinedComparator parser property", name);
			}

			catch ( SAXNotSupportedException e ) {
				throw new KeyedException("The property:" + name + " is not recognized as a PipelinedComparator parser property", name);
			}
		}
	}

	/**
	 * Sets the value of the named feature. The comparator feature is a non-null fully-qualified URI. 
	 * If an unrecognized feature is specified, the ResourceException.getMessage() method returns: 
	 *       "The PipelinedComparator comparator feature: " + name + " is not recognized"
	 * 
	 * @param name The non-null fully-qualified URI name of the comparator feature
	 * @param enabled The requested state of the comparator feature (true, false)
	 * @throws ResourceException if the feature name is not recognized
	 * @throws IllegalArgumentException if name is null
	 */
	public void setComparatorFeature(String name, boolean enabled)
	throws ResourceException, IllegalArgumentException {

		if (name == null)
			throw new IllegalArgumentException("null parameter not allowed");

		//  choose feature to be set
		if (name.equals( isFullDeltaFeature )) {
			isFullDelta = enabled;
		}
		else if (name.equals(enhancedMatch1Feature)) {
			enhancedMatch1 = enabled;
		}
		else if (name.equals(enhancedMatch2Feature)) {
			enhancedMatch2 = enabled;
		}
		else if (name.equals(ignoreVsetFeature)) {
			ignoreVset = enabled;
		}
		else if (name.equals(deltaV2Feature)) {
			deltaV2 = enabled;
		}
		else if (name.equals(allowObjectsAsFiltersFeature)) {
			// This value is read when a filter list is converted. Changing it later does not alter
			// filters already built.
			allowObjectsAsFilters = enabled;
		}
		else {
			throw new ResourceException("The PipelinedComparator comparator feature: " +
					name + " is not recognized", name);
		}
	}

	/**
	 * Gets the state of the named feature.
	 * 
	 * @param fname The non-null fully-qualified URI name of the feature.
	 * @return boolean The state of the feature.
	 * @exception ResourceException If the feature name is not recognized.
	 * @exception IllegalArgumentException Thrown if fname is null.
     */
	public boolean getComparatorFeature(String fname)
	throws ResourceException, IllegalArgumentException {

		if (fname == null)
			throw new IllegalArgumentException("null parameter not allowed");

		// choose property value to be returned
		if (fname.equals( isFullDeltaFeature )) {
			return isFullDelta;
		}
		else if (fname.equals( enhancedMatch1Feature )) {
			return enhancedMatch1;
		}
		else if (fname.equals( enhancedMatch2Feature )) {
			return enhancedMatch2;
		}
		else if (fname.equals( ignoreVsetFeature )) {
			return ignoreVset;
		}
		else if (fname.equals( deltaV2Feature )) {
			return deltaV2;
		}
		else if (fname.equals( allowObjectsAsFiltersFeature )) {
			return allowObjectsAsFilters;
		}
		else  {
			throw new ResourceException("The PipelinedComparator comparator feature: " + fname + " is not recognized", fname);
		}
	}
 
    /**
	 * Sets the value of a comparator property. The name of the property is a
	 * non-null fully-qualified URI. 
	 * 
	 * @param pname
	 *            The non-null fully-qualified URI name of the property.
	 * @param propValue
	 *            The value of the property.
	 * @exception KeyedException
	 *                If the property name is not recognized property.
	 * @exception IllegalArgumentException
	 *                If pname or propValue are null.
     */  

  public void setComparatorProperty(String pname, Object propValue)
	throws KeyedException, IllegalArgumentException  {

		// throw IllegalArgumentException if any parameters are null
		if (pname == null || propValue == null)
			throw new IllegalArgumentException("null parameter not allowed");
        
		// always throws a KeyedException.  There are no valid properties        
		throw new KeyedException("unrecognized comparator property name: " + pname, pname);
	}

	/**
	 * Gets the value of the named property.
	 * 
	 * @param pname The non-null fully-qualified URI name of the property.
	 * @return Object The value of the property.
	 * @exception KeyedException If the property name is not recognized.
	 * @exception IllegalArgumentException Thrown if pname is null.
	 */
	public Object getComparatorProperty(String pname) 
	throws KeyedException, IllegalArgumentException {
			
		// throw IllegalArgumentException if pname is null
		if (pname == null)
			throw new IllegalArgumentException("null parameter not allowed");
			
		// always throws a KeyedException.  There are no valid properties
		throw new KeyedException("unrecognized comparator property name: " + pname, pname);
	}


	/**
	 * Set an output property used by XSLT.
	 * 
	 * @param key
	 *            Name of the property
	 * 
	 * @param value
	 *            Value of the property
	 * 
	 * @throws KeyedException
	 *             Unnecessary for this method.
	 * 
	 * @throws IllegalArgumentException
	 *             If key or value is null
	 */
	public void setOutputProperty(String key, String value) throws KeyedException, IllegalArgumentException {

		// Throw IllegalArgumentException if either parameter is null
		if (key == null || value == null)
			throw new IllegalArgumentException("parameters must not be null");
		// The properties are applied to the final output transformer at the start of each compare
		// call.
		outputProperties.setProperty( key, value );
		
    return;
	}

	/**
	 * Retrieves an XSLT output property.
	 * 
	 * @param key
	 *            The non-null name of the property.
	 * 
	 * @return String The value of the property. This value returned may be
	 *         null. 
	 *         
	 * @throws KeyedException
	 *             Not thrown for this implementation.
	 *             
	 * @throws IllegalArgumentException
	 *             Thrown if key is null.
	 */
	public String getOutputProperty(String key) throws KeyedException, IllegalArgumentException {
		// Throw IllegalArgumentException if name is null
		if (key == null) {
			throw new IllegalArgumentException("null parameter not allowed");
		}

		else
			return outputProperties.getProperty(key);
	}

	// --------------- methods for setting input Filters ----------------------

    /**
     * Sets the input filters for both documents from an array of
     * javax.xml.transform.Templates.  This method may be
     * called multiple times. Successive calls will result in the old input 
     * filters being discarded.
     * 
     * @param filters  an array of input Templates
     * @exception IllegalArgumentException if the templates array is null
     * @exception PositionException if a template cannot be turned into an XMLFilter
     */
	public void setInputFilters(Templates[] filters) 
	throws PositionException, IllegalArgumentException {
		setFilters(filters, bothInputsMode);
	}

	// for an (array of) javax.xml.transforn.Templates
	public void setFirstInputFilters(Templates[] filters) throws PositionException, IllegalArgumentException {
		setFilters(filters, firstInputMode);
	}

	// for an (array of) javax.xml.transforn.Templates
	public void setSecondInputFilters(Templates[] filters) throws PositionException, IllegalArgumentException {
		setFilters(filters, secondInputMode);
	}

	// helper for setFirstInputFilters & setSecondInputFilters
	private void setFilters(Templates[] filters, int possibleInputNumber)
	throws PositionException, IllegalArgumentException {

		// throw IllegalArgumentException if any parameters are null
		if (filters == null)
			throw new IllegalArgumentException("setInputFilters(Templates[]) method parameter should not be null");

		// first input filters
		if (possibleInputNumber == bothInputsMode || possibleInputNumber == firstInputMode) {
			// Each input gets its own XMLFilter instances even when both use the same templates.
			// setParent links a filter into one specific reader chain, so sharing an instance
			// would join the two pipelines.
			firstInputFilters = new XMLFilter[filters.length];
			for (int i=0; i<filters.length; i++) {
				createInputFilter(filters[i], i, firstInputFilters);
			}
		}
		// second input filters
		if (possibleInputNumber == bothInputsMode || possibleInputNumber == secondInputMode) {
			secondInputFilters = new XMLFilter[filters.length];
			for (int i=0; i<filters.length; i++) {
				createInputFilter(filters[i], i, secondInputFilters);
			}
		}
		return;
	}
	
	private void createInputFilter(Templates template, int i, XMLFilter [] inputFilters) throws PositionException {
		
		try {
			// The same Templates object can build any number of filters, so both inputs can share
			// one compiled stylesheet.
			inputFilters[i] = transformerFactory.newXMLFilter(template);
		}
		catch (TransformerConfigurationException e) {
			throw new PositionException("Problem constructing input filter from template", e, template.toString(), i);
		}		
	}

	/**
     * Sets the input filters for both documents.  Each filter 
     * class implements org.xml.sax.XMLFilter.  This method may be called multiple 
     * times. Successive calls will result in the old input filters being 
     * discarded.
     * 
     * @param filters  an array of filter classes
     * @exception IllegalArgumentException if the classes array is null
     * @exception MethodSignatureException if a class does not implement XMLFilter
     * @exception ClassException if a class cannot be instantiated or accessed
     */
	public void setInputFilters(Class[] filters) 
	throws MethodSignatureException, ClassException, IllegalArgumentException {
		setFilters(filters, bothInputsMode);
	}


	// for an (array of) java.lang.Class filters
	public void setFirstInputFilters(Class[] filters)
	throws MethodSignatureException, ClassException, IllegalArgumentException {
		setFilters(filters, firstInputMode);
	}

	// for an (array of) java.lang.Class filters
	public void setSecondInputFilters(Class[] filters)
	throws MethodSignatureException, ClassException, IllegalArgumentException {
		setFilters(filters, secondInputMode);
	}
	
	// helper for setFirstInputFilters & setSecondInputFilters
	private void setFilters(Class[] filters, int possibleInputNumber)
	throws MethodSignatureException, ClassException, IllegalArgumentException {

		// throw IllegalArgumentException if any parameters are null
		if (filters == null)
			throw new IllegalArgumentException("setInputFilters(Class[]) method parameter should not be null");

		// first input filters
		if (possibleInputNumber == bothInputsMode || possibleInputNumber == firstInputMode) {
			firstInputFilters = new XMLFilter[filters.length];
			for (int i=0; i<filters.length; i++) {
				instantiateInputFilter(filters[i], i, firstInputFilters);
			}
		}

		// second input filters
		if (possibleInputNumber == bothInputsMode || possibleInputNumber == secondInputMode) {
			secondInputFilters = new XMLFilter[filters.length];
			for (int i=0; i<filters.length; i++) {
				instantiateInputFilter(filters[i], i, secondInputFilters);
			}
		}
		return;	
	}
	
	// creates an input filter from a class implementing XMLFilter
	private void instantiateInputFilter(Class filterClass, int i, XMLFilter[] inputFilters)
	throws MethodSignatureException, ClassException {
		
		// The type is checked before instantiation, so an unsuitable class is reported without
		// running its constructor.
		if (XMLFilter.class.isAssignableFrom(filterClass)) {
			try {
				// The class needs an accessible no-argument constructor. Otherwise this fails with
				// InstantiationException or IllegalAccessException.
				inputFilters[i] = (XMLFilter) filterClass.newInstance();
			}
			catch (InstantiationException e) {
				throw new ClassException("The class: " + filterClass.getName() +
						" cannot be instantiated by setInputFilters(Class[])", e, filterClass, i);
			}
			catch (IllegalAccessException e) {
				throw new ClassException("The class: " + filterClass.getName() +
						" cannot be accessed by setInputFilters(Class[])", e, filterClass, i);
			}
		}
		else {
			throw new MethodSignatureException("The class: " + filterClass.getName() +
					" is not a suitable argument for setInputFilters", filterClass,
					new Class[] { XMLFilter.class },
					i);
		}
	}
	

    /**
     * Sets the input filters for both documents. The list 
     * contains javax.xml.transform.Templates, java.lang.Class (class should 
     * implement org.xml.sax.XMLFilter), java.io.File or java.net.URL objects
     * representing the location of an XSLT stylesheet, or FilterSource objects.
     * XMLFilter objects are accepted when the allowObjectsAsFilters comparator
     * feature is enabled.
     * 
     * This method may be called multiple times. Successive calls will result in 
     * the old filters being discarded.  
     * 
     * @param filters - java.util.List of filters
     * 
     * @throws ClassException  if a filter class cannot be instantiated or accessed
     * 
     * @throws ClassLoadException if an XSLT filter does not support getTransformer()
     *      
     * @throws MethodSignatureException if a filter class does not implement XMLFilter
     *      
     * @throws TypedException if a list entry is not a recognized filter
     * 
     * @throws PositionException if a stylesheet filter cannot be built
     * 
     * @throws IllegalArgumentException if filters is null
     * 
     * @throws ValuedException if a filter parameter cannot be set
     */
    public void setInputFilters(List filters) throws ClassException,
                                                      MethodSignatureException,
                                                      TypedException,
                                                      PositionException,
                                                      IllegalArgumentException,
                                                      ValuedException,
                                                      ClassLoadException {
        setFilters(filters, this.bothInputsMode);
    }

    public void setFirstInputFilters(List filters) throws ClassException, MethodSignatureException, TypedException, PositionException, ValuedException, ClassLoadException, IllegalArgumentException {
    	setFilters(filters, this.firstInputMode);
	}

	public void setSecondInputFilters(List filters) throws ClassException, MethodSignatureException, TypedException, PositionException, ValuedException, ClassLoadException, IllegalArgumentException {
		setFilters(filters, this.secondInputMode);
	}

	private void setFilters(List filters, int possibleInputNumber)
			throws ClassException, MethodSignatureException, TypedException,
			PositionException, IllegalArgumentException, ValuedException, ClassLoadException {
		// throw IllegalArgumentException if any parameters are null
        if (filters == null){
            throw new IllegalArgumentException(
                    "setInputFilters(List) method parameter should not be null");
        }

        // if inputFilters are to be set 
        if (possibleInputNumber == this.bothInputsMode  || possibleInputNumber == this.firstInputMode ) {
        	firstInputFilters = new XMLFilter[filters.size()];
        	populateInputFilters(filters, firstInputFilters);	
        }
        if (possibleInputNumber == this.bothInputsMode  || possibleInputNumber == this.secondInputMode ) {
        	secondInputFilters = new XMLFilter[filters.size()];
        	populateInputFilters(filters, secondInputFilters);	
		}
	}
	
    
	private void populateInputFilters(List filters, XMLFilter[] inputFilters)
			throws ClassException, MethodSignatureException, TypedException,
			PositionException, IllegalArgumentException, ValuedException, ClassLoadException {
        // itterate through each filter and populate inputFilters Array        
        for (int i = 0; i < filters.size(); i++) {
            Object filter = filters.get(i);
            if(filter instanceof Templates) {
            	createInputFilter((Templates)filter, i, inputFilters);
            }
            else if (filter instanceof Class) {
            	instantiateInputFilter((Class)filter, i, inputFilters);
            }
            else if (filter instanceof File) {
            	createInputFilter((File)filter, i, inputFilters);
            }
            else if (filter instanceof java.net.URL) {
            	createInputFilter((URL)filter, i, inputFilters);
            }
            else if (filter instanceof FilterSource) {
            	buildInputFilter((FilterSource)filter, i, inputFilters);
            }
            else if (allowObjectsAsFilters && filter instanceof XMLFilter) {
            	inputFilters[i] = (XMLFilter)(filter);
            } 
            else {
                // Any entry that matches none of the accepted types stops the conversion at that
                // index, and the index is reported.
                throw new TypedException("Unrecognized filter with setInputFilters(List["+i+"])",  filter.getClass(), i);
            }
        }
	}

    /**
     * Sets the input filters for both documents. The filter source 
     * is an array of java.net.URL, each representing an XSLT stylesheet for 
     * input filtering.
     * 
     * This method may be called multiple times. Successive calls will result in 
     * the old filters being discarded.
     *          
     * @param urls  an array of input URLs
     * 
     * @exception IllegalArgumentException if the stylesheets array is null
     * 
     * @exception PositionException If the URL is invalid or the input template is
     *                 illegal.
     */ 
	public void setInputFilters(URL[] urls) 
	throws PositionException, IllegalArgumentException {
		setFilters(urls, bothInputsMode);
	}
	
	public void setFirstInputFilters(URL[] urls) throws PositionException, IllegalArgumentException {
		setFilters(urls, firstInputMode);
	}

	public void setSecondInputFilters(URL[] urls) throws PositionException, IllegalArgumentException {
		setFilters(urls, secondInputMode);
	}

	private void setFilters(URL[] urls, int possibleInputNumber)
			throws PositionException, IllegalArgumentException {
		// throw IllegalArgumentException if any parameters are null
        if (urls == null){
            throw new IllegalArgumentException(
                    "setInputFilters(Templates[]) method parameter should not be null");                      
        }

        // if inputFilters are to be set 
        if (possibleInputNumber == this.bothInputsMode  || possibleInputNumber == this.firstInputMode ) {
        	// instantiate array for first input filters
        	firstInputFilters = new XMLFilter[urls.length];
        	// obtain the first input filters from urls
            for (int i = 0; i < urls.length; i++) {
            	createInputFilter(urls[i], i, firstInputFilters);
            }
        }
        
        // second input filters (modes 2 and 3)
        if (possibleInputNumber/2 > 0) {
            secondInputFilters = new XMLFilter[urls.length];
            for (int i = 0; i < urls.length; i++) {
            	createInputFilter(urls[i], i, secondInputFilters);

            }
        }

    return;
	}

	// helper for setFirstInputFilters(URL[]) & setSecondInpurFilters(URL[])
	private void createInputFilter(URL url, int i, XMLFilter[] inputFilters) throws PositionException {
        // The URL string becomes the system id, which is used both to fetch the stylesheet and as
        // the base for relative references.
        StreamSource stylesheetSource = 
            new StreamSource(url.toString());
        Templates filterTemplates;
        try {
            filterTemplates = 
                transformerFactory.newTemplates(stylesheetSource);
        } catch (TransformerConfigurationException e) {
            throw new PositionException("Problem construcing " +
                    "input filter template from URL: "
                    + url.toString(), e, url.toString(), i);
        }
        try {
            inputFilters[i] = 
                transformerFactory.newXMLFilter(filterTemplates);
        } catch (TransformerConfigurationException e) {
            throw new PositionException("Problem converting an input " +
                    "template (corresponding to: " + url.toString()
                    + ") into an XMLFilter", e, url.toString(), i);
        }
	}
	
    /**
     * Sets the input filters for both documents.  The filter source 
     * is an array of java.io.File, each representing an XSLT  stylesheet for
     * input filtering.
     * 
     * This method may be called multiple times. Successive calls will result in 
     * the old filters being discarded.
     * 
     * @param files  an array of files representing input filters
     * @exception IllegalArgumentException if the stylesheets parameter is null
     * 
     * @exception PositionException If the input template is illegal.
     */
	public void setInputFilters(File[] files) 
	throws PositionException, IllegalArgumentException {
		setFilters(files, bothInputsMode);
	}

	public void setFirstInputFilters(File[] files) throws PositionException, IllegalArgumentException {
		setFilters(files, firstInputMode);
	}
	

	public void setSecondInputFilters(File[] files) throws PositionException, IllegalArgumentException {
		setFilters(files, secondInputMode);
	}
	
	private void setFilters(File[] files, int possibleInputNumber)
	throws PositionException, IllegalArgumentException {

		// throw IllegalArgumentException if any parameters are null
        if (files == null){
            throw new IllegalArgumentException(
                    "setInputFilters(File[]) method parameter should not be null");
        }

		// first input filters
		if (possibleInputNumber == bothInputsMode || possibleInputNumber == firstInputMode) {
        	firstInputFilters = new XMLFilter[files.length];
        	for (int i=0; i<files.length; i++) {
        		createInputFilter(files[i], i, firstInputFilters);
        	}
		}

		// second input filters
		if (possibleInputNumber == bothInputsMode || possibleInputNumber == secondInputMode) {
			secondInputFilters = new XMLFilter[files.length];
			for (int i=0; i<files.length; i++) {
				createInputFilter(files[i], i, secondInputFilters);
			}
		}
	}

	// helper for setFirstInputFilters(File[]) & setSecondInputFilters(File[])
	private void createInputFilter(File file, int i, XMLFilter[] inputFilters) throws PositionException {
        Templates filterTemplates;
        try {
            StreamSource stylesheetSource = new StreamSource(file);
            // The file becomes the stylesheet's system id, the base against which relative
            // includes and imports are resolved.
            stylesheetSource.setSystemId(file);
            filterTemplates = 
                transformerFactory.newTemplates(stylesheetSource);
        } catch (TransformerConfigurationException e) {
            throw new PositionException("Problem constructing " +
                    "input filter template from file: "
                    + file.getAbsolutePath(), e, file.getAbsolutePath(), i);
        }
        try {
            inputFilters[i] = 
                transformerFactory.newXMLFilter(filterTemplates);
        } catch (TransformerConfigurationException e) {
            throw new PositionException("Problem converting an input " +
                    "template (corresponding to file: " + file.getAbsolutePath()
                    + ") into an XMLFilter", e, file.getAbsolutePath(), i);
        }
	}

	/**
     * Sets the input filters for both documents.  The filter source 
     * is an array of FilterSource objects, each describing a filter and
     * its parameters.
     * 
     * This method may be called multiple times. Successive calls will result in 
     * the old filters being discarded.
     * 
     * @param filters - array of parameterized filters
     * @throws ClassException  if a filter class cannot be instantiated or accessed
     * @throws ClassLoadException  if an XSLT filter does not support getTransformer()
     * @throws MethodSignatureException if a filter class does not implement XMLFilter
     * @throws PositionException   if a stylesheet filter cannot be built
     * @throws ValuedException    if a filter parameter cannot be applied
     */
	public void setInputFilters(FilterSource[] filters)
		throws ClassException, ClassLoadException, MethodSignatureException, PositionException, ValuedException {
		setFilters(filters, bothInputsMode);
	}
	public void setFirstInputFilters(FilterSource[] filters)
	throws ClassException, ClassLoadException, MethodSignatureException, PositionException, ValuedException {
		setFilters(filters, firstInputMode);
	}

	public void setSecondInputFilters(FilterSource[] filters)
	throws ClassException, ClassLoadException, MethodSignatureException, PositionException, ValuedException {
		setFilters(filters, secondInputMode);
	}
	
	private void setFilters(FilterSource[] params, int possibleInputNumber)
	throws ClassException, ClassLoadException, MethodSignatureException, PositionException, ValuedException {
		
		// throw IllegalArgumentException if any parameters are null
        if (params == null){
            throw new IllegalArgumentException(
                    "setInputFilters(File[]) method parameter should not be null");
        }

        // first input filters
        if (possibleInputNumber == bothInputsMode || possibleInputNumber == firstInputMode) {
        	firstInputFilters = new XMLFilter[params.length];
        	for (int i=0; i<params.length; i++) {
        		buildInputFilter(params[i], i, firstInputFilters);
        	}
        }
      
        // second input filters
        if (possibleInputNumber == bothInputsMode || possibleInputNumber == secondInputMode) {
        	secondInputFilters = new XMLFilter[params.length];
        	for (int i=0; i<params.length; i++) {
        		buildInputFilter(params[i], i, secondInputFilters);
        	}
        }
        return;
	}
	
	
	/*  Used by setInputFilters() which accepts an array of FilterSource objects */
	private void buildInputFilter(FilterSource param, int i, XMLFilter[] inputFilters)
	throws PositionException, MethodSignatureException, ClassException, ValuedException, ClassLoadException {
		
		// the source type decides how the filter is created and how its parameters are set
		if (param.getSourceType() == SourceType.URL) {
			createInputFilter(param.getUrl(), i, inputFilters);
		}
		else if (param.getSourceType() == SourceType.FILE) {
			createInputFilter(param.getFile(), i, inputFilters);
		}
		else if (param.getSourceType() == SourceType.CLASS) {
        	 instantiateInputFilter(param.getFilterClass(), i, inputFilters);    
        }
		else if (param.getSourceType() == SourceType.TEMPLATES) {
			createInputFilter(param.getTemplates(), i, inputFilters);
		}
        
        // now that the filter has been created we have to set up the filter *parms*
        // this process is different depending on whether the filter is a class or an xslt stylesheet
        Iterator it = param.getParameterEntries();
        while(it.hasNext()) {
        	Map.Entry entry = (Map.Entry)it.next();
        	String parmName = (String)entry.getKey();
        	String parmVal = (String)entry.getValue();
        	// case class - get the class, then setMETHOD 
        	if (param.getSourceType() == SourceType.CLASS) {
        		try {
					// getDeclaredMethod only finds a setter declared on the filter's own class,
					// not an inherited one. It must take a single String. For example, the entry
					// ("Mode", "x") calls setMode("x").
					Method m = inputFilters[i].getClass().getDeclaredMethod("set"+parmName, new Class[]{ String.class });
					m.invoke(inputFilters[i], new Object[]{parmVal});
				}
				catch (NoSuchMethodException e) {
		        	throw new ValuedException("cannot find parameter setting method: set"+parmName, e, parmName);
				}
        		catch (SecurityException e) {
		        	throw new ValuedException("Security issue with setting filter parameter", e, parmName);
        		}
        		catch (IllegalAccessException e) {
		        	throw new ValuedException("IllegalAccessException when invoking method to set filter parameter: "+parmName, e, parmName);
        		}
        		catch (InvocationTargetException e) {
		        	throw new ValuedException("InvocationTargetException when invoking method to set filter parameter: "+parmName, e, parmName);
        		}
        	}
        	// case other - get the Transformer (reflectively) and set this parameter
        	else { 
        		Method getTransformerMethod;
				// Stylesheet filters expose their Transformer only through a getTransformer method
				// found by reflection. A processor whose filter has no such public method cannot
				// take parameters.
				try { getTransformerMethod = inputFilters[i].getClass().getMethod("getTransformer"); } 
				catch (NoSuchMethodException e) { throw new ClassLoadException("XSLT processor ("+ inputFilters[i].getClass().getName() + ") does not support getTransformer()", e, inputFilters[i].getClass()); }
				// The parameter is set on the filter's own transformer, so the two inputs, each
				// with separate filter instances, keep separate parameter values.
				try { ((Transformer)getTransformerMethod.invoke(inputFilters[i])).setParameter(parmName, parmVal); }
		       	catch (IllegalAccessException e) {
		       		throw new ValuedException("problem getting underlying XSLT Transformer when trying to set parameter: "+parmName, e, parmName);
				} catch (InvocationTargetException e) {
		       		throw new ValuedException("problem getting underlying XSLT Transformer when trying to set parameter: "+parmName, e, parmName);
				} 
        	}
        }
    }


    /**
     * Sets the output filters for the comparison result from an array of
     * javax.xml.transform.Templates.  This method may be 
     * called multiple times. Successive calls will result in the old output 
     * filters being discarded.
     * 
     * @param filters  an array of output Templates
     * 
     * @exception PositionException If the Template is illegal.
     * 
     * @exception IllegalArgumentException If the Template array is null.
     */
	public void setOutputFilters(Templates[] filters) 
	throws PositionException {

		// throw IllegalArgumentException if any parameters are null
        if (filters == null){  
            throw new IllegalArgumentException(
                    "setOutputFilters(Templates[]) method parameter should not be null");          
        }
                        
        // The old output filters are replaced whole. Each call starts from a new array sized to
        // the argument.
        outputFilters = new Object[filters.length];
        for (int i = 0; i < filters.length; i++) {
        	outputFilters[i] = createOutputHandler(filters[i], i);
        }
	}

	// helper for setOutputFilters(Templates[])
	private TransformerHandler createOutputHandler(Templates template, int i) throws PositionException {

			TransformerHandler handler;
            try {
                handler = transformerFactory.newTransformerHandler(template);
                // Each handler gets its own listener so that errors raised while the output
                // stylesheet runs are reported in the same way as factory errors.
                handler.getTransformer().setErrorListener(new PipelineErrorListener());
            } catch (TransformerConfigurationException e) {
                throw new PositionException("Problem converting an output " +
                        "template into a TransformerHandler", e, template.toString(), i);
            }
		return handler;
	}

	
	/**
     * Sets the output filters for the comparison result.  The filter 
     * class extends org.xml.sax.helpers.XMLFilterImpl or implements
     * com.lorsatia.pipe.XMLPushFilter.  An XMLFilterImpl is wrapped in an
     * XMLPushFilterAdapter.  This method may be called multiple 
     * times. Successive calls will result in the old output filters being 
     * discarded.
     * 
     * @param filters  an array of output filter classes
     * 
     * @exception IllegalArgumentException If the class array is null.
     * 
     * @exception MethodSignatureException If the filter class does not 
     *                  extend XMLFilterImpl or implement XMLPushFilter
     * 
     * @exception ClassException If the filter class cannot be instantiated
     *                  or accessed.
     */
	public void setOutputFilters(Class[] filters) 
	throws IllegalArgumentException, MethodSignatureException, ClassException {

		// throw IllegalArgumentException if any parameters are null
        if (filters == null){
            throw new IllegalArgumentException(
                    "setOutputFilters(Class[]) method parameter should not be null");          
        }
                        
        outputFilters = new Object[filters.length];
        for (int i = 0; i < filters.length; i++) {
            outputFilters[i] = createOutputFilter(filters[i], i);
        }
	}
	
	
	/*
	 * Used by setOutputFilter(Class[])
	 */
	private XMLPushFilter createOutputFilter(Class filterClass, int i)
	throws MethodSignatureException, ClassException {
        // First case - the filter extends XMLFilterImpl
        // Then Wrap it with XMLPushFilterAdapter
        if (XMLFilterImpl.class.isAssignableFrom(filterClass)) {
            try {
                XMLFilterImpl filter = (XMLFilterImpl)filterClass.newInstance();
                // The adapter lets a pull-style SAX filter take part in the push-style output
                // chain.
                return new XMLPushFilterAdapter(filter);
            }
            catch (InstantiationException e) {
                throw new ClassException("The class: " + filterClass.getName() +
                        " cannot be instantiated by setOutputFilters(Class[])",
                        e, filterClass, i);
            }
            catch (IllegalAccessException e) {
                throw new ClassException("The class: " + filterClass.getName() +
                        " cannot be accessed by setOutputFilters(Class[])",
                        e, filterClass, i);
            }
        }
        // Second case - check if output filter implements DXP Push pipeline interface XMLPushFilter
        else if (XMLPushFilter.class.isAssignableFrom(filterClass)) {
            try {
                return (XMLPushFilter)filterClass.newInstance();
            }
            catch (InstantiationException e) {
                throw new ClassException("The class: " + filterClass.getName() +
                        " cannot be instantiated by setOutputFilters(Class[])",
                        e, filterClass, i);
            }
            catch (IllegalAccessException e) {
                throw new ClassException("The class: " + filterClass.getName() +
                        " cannot be accessed by setOutputFilters(Class[])",
                        e, filterClass, i);
            }
        }
        // Final case - throw MethodSignatureException with suitable classes
        else {
            throw new MethodSignatureException("The class: " + filterClass.getName() +
                    " is not a suitable argument for setOutputFilters(Class[])",
                    filterClass,
                    new Class[] { XMLFilter.class,
                    		XMLPushFilter.class},
                    		i);
        }
    }

    /**
     * Sets the output filters for the comparison result. The filter source 
     * is an array of FilterSource objects.
     *  
     * @param params array of FilterSource objects
     * 
     * @exception MethodSignatureException If a filter class is not a suitable output filter.
     * 
     * @exception PositionException If a stylesheet filter cannot be built.
     * 
     * @exception ClassException If the output filter instantiation or 
     *                  construction is illegal.
     * 
     * @exception ValuedException If a filter parameter cannot be set.
     */

    public void setOutputFilters(FilterSource[] params) 
    throws MethodSignatureException, PositionException, ClassException, ValuedException, ClassLoadException {
    	
		if (params == null){
            throw new IllegalArgumentException("setOutputFilters(File[]) " +
                    "method parameter should not be null");
        }

        // Each FilterSource may become either a TransformerHandler or an XMLPushFilter, so the
        // array is typed as Object.
        outputFilters = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
        	outputFilters[i] = createOutputFilter(params[i], i);
        }
	}
	
	
	/*
	 * Used by setOutputFilters(FilterSource[]) and setOutputFilters(List)
	 */
	private Object createOutputFilter(FilterSource param, int i)
	throws PositionException, MethodSignatureException, ValuedException, ClassException {

            Object outputHandler;
		// the source type decides how the filter is created and how its parameters are set
            if (param.getSourceType() == SourceType.URL) {
                outputHandler = createOutputHandler(param.getUrl(), i);
            }
		else if (param.getSourceType() == SourceType.FILE) {
			outputHandler = createOutputHandler(param.getFile(), i);
		}
        else if (param.getSourceType() == SourceType.CLASS) {
        	 outputHandler = createOutputFilter(param.getFilterClass(), i);    
        }
        else if (param.getSourceType() == SourceType.TEMPLATES) {
        	outputHandler = createOutputHandler(param.getTemplates(), i);
        }
        else { throw new TransformRuntimeException("Internal Error: unexpected ParameterizedFilter type"); }

        Iterator it = param.getParameterEntries();
        // now that the filter has been created we have to set up the filter *parms*
        // this process is different depending on whether the filter is a class or an xslt stylesheet
        while(it.hasNext()) {
        	Map.Entry entry = (Map.Entry)it.next();
        	String parmName = (String)entry.getKey();
        	String parmVal = (String)entry.getValue();
        	// case class - get the class, then setMETHOD 
        	if (param.getSourceType() == SourceType.CLASS) {
        		try {
        			Method m = null;
        			// the setter of a wrapped filter is invoked on the XMLFilterImpl
        			// held by the XMLPushFilterAdapter
        			if (outputHandler instanceof XMLPushFilterAdapter) {
        				// A class that extends XMLFilterImpl was wrapped in an adapter when it was
        				// created. Its setters therefore have to be looked up on the wrapped
        				// filter, not on the adapter.
        				XMLFilterImpl underlyingFilter = ((XMLPushFilterAdapter)outputHandler).getUnderlyingFilter();
    					// note invoke method is called directly on this XMLFilterImpl
    					m = underlyingFilter.getClass().getDeclaredMethod("set"+parmName, new Class[]{ String.class });
    					m.invoke(underlyingFilter, new Object[]{parmVal});
        			}
        			else {
    					m = outputHandler.getClass().getDeclaredMethod("set"+parmName, new Class[]{ String.class });
    					// note invoke method is called on the XMLPushFilter itself
    					m.invoke(outputHandler, new Object[]{parmVal});
        			}
				}
				catch (NoSuchMethodException e) { throw new ValuedException( "cannot find parameter setting method: set"+parmName, e, parmName); }
        		catch (SecurityException e) { throw new ValuedException("Security issue with setting filter parameter", e, parmName); }
        		catch (IllegalAccessException e) { throw new ValuedException("Cannot invoke parameter setting method", e, parmName); }
        		catch (InvocationTargetException e) { throw new ValuedException("Cannot invoke parameter setting method", e, parmName); }
        	}
        	// case other - set the parameter on the handler's Transformer
        	else { ((TransformerHandler)outputHandler).getTransformer().setParameter(parmName, parmVal); }
        }
        return outputHandler;
    }

    /**
     * Sets the output filters for the comparison result.  The list contains
     * javax.xml.transform.Templates, java.lang.Class, java.io.File or
     * java.net.URL objects, or FilterSource objects.  XMLFilterImpl objects
     * are accepted when the allowObjectsAsFilters comparator feature is enabled.
     * 
     * This method may be called multiple times. Successive calls will result in 
     * the old filters being discarded.  
     *  
     * @param filters  a list of output filters
     * 
     * @exception PositionException If a stylesheet filter cannot be built.
     * 
     * @exception ClassException If the output filter instantiation or 
     *                  construction is illegal.
     *                  
     * @exception TypedException if a list entry is not a recognized filter
     *      
     * @exception MethodSignatureException if a filter class is not a suitable output filter
     * 
     * @exception IllegalArgumentException if filters is null
     * 
     * @exception ValuedException  if a filter parameter cannot be set
     */
	public void setOutputFilters(List filters)
	throws MethodSignatureException, ClassException, TypedException, PositionException, IllegalArgumentException, ValuedException {

            // throw IllegalArgumentException if any parameters are null
		if (filters == null){
			throw new IllegalArgumentException("setOutputFilters(List) " +
			"method parameter should not be null");
		}

		// iterate through List and build filters
		outputFilters = new Object[filters.size()];
		for (int i = 0; i < filters.size(); i++) {
			Object filter = filters.get(i);
			if(filter instanceof Templates){
				outputFilters[i] = createOutputHandler((Templates)filter, i);
			}
			else if (filter instanceof Class) {
				outputFilters[i] = createOutputFilter((Class)filter, i);
			}
			else if (filter instanceof File) {
				outputFilters[i] = createOutputHandler((File)filter, i);
			}
			else if (filter instanceof java.net.URL) {
				outputFilters[i] = createOutputHandler((URL)filter, i);
			}
			else if (filter instanceof FilterSource) {
				outputFilters[i] = createOutputFilter((FilterSource)filter, i);
			}
            else if (allowObjectsAsFilters && filter instanceof XMLFilterImpl) {
                outputFilters[i] = new XMLPushFilterAdapter((XMLFilterImpl) filter);
            }
            else {
                throw new TypedException("Unrecognized filter with setOutputFilters(List["+i+"])",  filter.getClass(), i);                    
            }
        }
    }

	
	/**
     * Sets the output filters for the comparison result.  The filter source 
     * is an array of java.net.URL, where each object represents an XSLT stylesheet for 
     * output filtering.
     * 
     * This method may be called multiple times. Successive calls will result in 
     * the old filters being discarded.
     * 
     * @param filters  an array of output filters
     * 
     * @exception PositionException If the Template is illegal.
     * 
     * @exception IllegalArgumentException If the URL array is null
     */
	public void setOutputFilters(URL[] filters) 
	throws PositionException {

		// throw IllegalArgumentException if any parameters are null
        if (filters == null){
            throw new IllegalArgumentException(
                    "setOutputFilters(URL[]) method parameter should not be null");   
        }
                        
        outputFilters = new Object[filters.length];
        for (int i = 0; i < filters.length; i++) {
            outputFilters[i] = createOutputHandler(filters[i], i);
        }
	}


	// helper for setOutputFilters(URL)
	private TransformerHandler createOutputHandler(URL url, int j) throws PositionException {

		Templates template;
		StreamSource filterSource =
			new StreamSource(url.toString());
		try {
			template = transformerFactory.newTemplates(filterSource);
		} catch (TransformerConfigurationException e) {
			throw new PositionException("Problem constructing " +
					"output filter template from URL: "
					+ url.toString(), e,  url.toString(), j);
		}
        TransformerHandler handler;
        try {
            handler = transformerFactory.newTransformerHandler(template);
            handler.getTransformer().setErrorListener(new PipelineErrorListener());
        } catch (TransformerConfigurationException e) {
            throw new PositionException("Problem converting output " +
                    "template (corresponding to: " + url.toString()
                    + ") to a TransformerHandler", e,  url.toString(), j);

        }
		return handler;
	}
	
    /**
     * Sets the output filters for the comparison result.  The filter source 
     * is an array of java.io.File, each of which represent an XSLT stylesheet for 
     * output filtering.
     * 
     * This method may be called multiple times. Successive calls will result in 
     * the old filters being discarded.
     * 
     * @param filters  an array of   output filters
     * 
     * @exception PositionException If the Template is illegal.
     * 
     * @exception IllegalArgumentException If the File array is null
     */
	
	public void setOutputFilters(File[] filters) 
	throws PositionException, IllegalArgumentException {
		
		// throw IllegalArgumentException if any parameters are null
        if (filters == null){
            throw new IllegalArgumentException(
                    "setOutputFilters(File[]) method parameter should not be null");
        }
        outputFilters = new Object[filters.length];
        for (int i = 0; i < filters.length; i++) {
        	outputFilters[i] = createOutputHandler(filters[i], i);
        }
	}
	
	private TransformerHandler createOutputHandler(File file, int j) throws PositionException {
			Templates template;
			StreamSource filterSource =
				new StreamSource(file);
			try {
				template = transformerFactory.newTemplates(filterSource);
			} catch (TransformerConfigurationException e) {
				throw new PositionException("Problem constructing " +
						"output filter template from File: "
						+ file.getAbsolutePath(), e, file.getAbsolutePath(), j);
			}

            TransformerHandler handler;
            try {
                handler = transformerFactory.newTransformerHandler(template);
                handler.getTransformer().setErrorListener(new PipelineErrorListener());
            } catch (TransformerConfigurationException e) {
                throw new PositionException("Problem converting output " +
                        "filter template (corresponding to File: " + file.getAbsolutePath()
                        + ") into a TransformerHandler", e, file.getAbsolutePath(), j);
            }
			return handler;
	}
	
	
	// --------------------------------------------------------------------------------------------------------------
	/**
	 * Compares two sources through their input filter pipelines and sends
	 * the comparison result through the output filter pipeline.
	 * 
	 * The result of each input filter is passed to the next input 
	 * filter, and the output of the last input filter is passed to the 
	 * comparator.  The output from the comparator is passed
	 * to the first output filter and the output of each output filter is
	 * passed to the next output filter.  The output from the last output
	 * filter is written to the result.
	 * 
	 * @param source1 an instance of {@link javax.xml.transform.Source}, this is the first input to be compared.
	 *                   
	 * @param source2 an instance of {@link javax.xml.transform.Source}, this is the second input to be compared.
	 *                   
	 * @param result an instance of {@link javax.xml.transform.Result}, it receives the output of the last output filter.
	 * 
	 * @exception ProcessingException exception thrown by the underling Comparator instance
	 * 
	 * @exception ValidationException If the identity transformer cannot be created
	 * 
	 * @exception ConfigurationException If the LorsaTia comparator cannot be
	 *                created or configured
	 * 
	 * @exception com.lorsatia.dxp.WrappedException if a parser cannot be instantiated for the input sources
	 * 
	 * @exception UnsupportedSourceException if a source is neither a SAXSource nor a StreamSource
	 */
	public void compare(Source source1, Source source2, Result result)
	throws ProcessingException, ValidationException, ConfigurationException, WrappedException, UnsupportedSourceException {

		com.lorsatia.api.Comparator comparator = createComparator();

		// build the reader structures for each source
		XMLReader inputReader1 = buildFirstReader(source1);
		XMLReader inputReader2 = buildSecondReader(source2);

		// This is computed before the identity stage may be appended and is computed again below,
		// after the array may have grown.
		boolean outputFilterInUse = (outputFilters != null && outputFilters.length > 0);

        // append an identity transformer when there is no output filter or the last one is an XMLPushFilter
        if (outputFilters == null || outputFilters.length==0 || (outputFilterInUse  && outputFilters[outputFilters.length-1] instanceof XMLPushFilter) ) {
           Object [] originalOutputFilters = outputFilters;
           // The array grows by exactly one slot. For example, two user filters give a length of
           // 3, and index 2 holds the identity handler.
           outputFilters = new Object[originalOutputFilters.length + 1];
           System.arraycopy(originalOutputFilters, 0, outputFilters, 0, originalOutputFilters.length);

            try {
                outputFilters[outputFilters.length-1] = transformerFactory.newTransformerHandler();
            } 
            catch (TransformerConfigurationException e) {
                throw new ValidationException("cannot create identity transformer",e);
            }
        }

        // This cast holds because of the append step above. A list whose last entry is a
        // TransformerHandler is used as given, and any other last entry would already have been
        // followed by the identity handler.
        Transformer transformer = ((TransformerHandler)outputFilters[outputFilters.length-1]).getTransformer();
        // Output properties only reach this final transformer. Stylesheets earlier in the chain
        // keep their own xsl:output settings.
        transformer.setOutputProperties(outputProperties);
        transformer.setErrorListener(new PipelineErrorListener());

        // build the output filter Results
        Result[] outputResults = null;
        Result processedResult = result;
        outputFilterInUse = (outputFilters != null && outputFilters.length > 0);
        if (outputFilterInUse) {
            // Each stage is wrapped in a SAXResult so that the stage before it can push SAX events
            // into it. Filter i writes to outputResults[i+1], and the last filter writes to the
            // caller's result. For example, with three stages A, B and C, A feeds B, B feeds C,
            // and C writes to result. The comparator itself writes into outputResults[0], which
            // wraps A.
            outputResults = new Result[outputFilters.length]; 
            // each filter writes to the next filter's SAXResult, the last one to the result
            for (int i=0; i<outputFilters.length; i++) { outputResults[i] = new SAXResult((ContentHandler)outputFilters[i]); }
            for (int i=0; i<outputFilters.length; i++) {
                if (outputFilters[i] instanceof XMLPushFilter) {
                    ((XMLPushFilter)outputFilters[i]).setResult(i == outputFilters.length-1 ? result : outputResults[i+1]);
                }
                else if (outputFilters[i] instanceof TransformerHandler) {
                    ((TransformerHandler)outputFilters[i]).setResult(i == outputFilters.length-1 ? result : outputResults[i+1]);
                }
                else { throw new Error("Internal error - setOutputFilter postconditon violation"); } // a program bug - "cannot get here"
            }
            // The comparator's output enters the chain at the first stage, not at the caller's
            // result.
            processedResult = outputResults[0];
        }

        // before compare set the uriResolver in each input transform
        applyUriResolver();
        
        // A source's own XMLReader is not used here. The reader built by buildFirstReader or
        // buildSecondReader, which may be the end of a filter chain, is paired with the bare
        // InputSource instead.
        InputSource inputSource1 = SAXSource.sourceToInputSource(source1);
        InputSource inputSource2 = SAXSource.sourceToInputSource(source2);

        // Perform the comparison using the comparator instance
        try {
            // A new comparator is created for each call, so comparator features changed between
            // calls take effect on the next compare.
            comparator.transform(new SAXSource(inputReader1, inputSource1),
                    new SAXSource(inputReader2, inputSource2), processedResult);
        }
        catch (com.lorsatia.api.ProcessingException e) {
            throw new ProcessingException("Exception detected during pipeline processing", e);
        } 
		
	return;
	}
	
	// sets the uriResolver on the transformers of the input filters (where reachable) and of the output handlers
	private void applyUriResolver() {
		// Input filters are only typed as XMLFilter, so their Transformer is reached through a
		// public getTransformer method found by reflection. Filters without one are skipped. A
		// null resolver is applied as well, replacing any earlier one.
		for (int i = 0; i < firstInputFilters.length; i++) {
			try {
				((Transformer) firstInputFilters[i].getClass().getMethod("getTransformer").invoke(firstInputFilters[i])).setURIResolver(uriResolver);
			}
			catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | SecurityException e) {
				// filters without an accessible getTransformer() are left unchanged
			}
		}
		for (int i = 0; i < secondInputFilters.length; i++) {
			try {
				((Transformer) secondInputFilters[i].getClass().getMethod("getTransformer").invoke(secondInputFilters[i])).setURIResolver(uriResolver);
			}
			catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | SecurityException e) {
				// filters without an accessible getTransformer() are left unchanged
			}
		}
		// Output stages that are XMLPushFilters are not touched here. Only TransformerHandler
		// stages get the resolver.
		for (int i = 0; i < outputFilters.length; i++) {
			if (outputFilters[i] instanceof TransformerHandler) {
				((TransformerHandler) outputFilters[i]).getTransformer().setURIResolver(uriResolver);
			}
		}
	}

	
	/*
	 * Create and configure a comparator
	 */
	private com.lorsatia.api.Comparator createComparator() throws ConfigurationException {
		
		com.lorsatia.api.Comparator comparator = null;
		
		// Construct Comparator with all settings
		try {
			comparator = ComparatorFactory.getInstance().newComparator();

			// install the throwing error handler for this comparator implementation
			if (comparator.getClass().getName().equals("com.lorsatia.api.XmlComparator")) { 
				comparator.setErrorHandler(new ThrowingErrorListener());
			}
			
			// set comparator features from setComparatorFeature()
			comparator.setFeature("http://lorsatia.com/api/feature/isFullDelta", this.isFullDelta);
			comparator.setFeature("http://lorsatia.com/api/feature/enhancedMatch1", this.enhancedMatch1);
			comparator.setFeature("http://lorsatia.com/api/feature/enhancedMatch2", this.enhancedMatch2);
			comparator.setFeature("http://lorsatia.com/api/feature/deltaV2", this.deltaV2);
			comparator.setFeature("http://lorsatia.com/api/feature/ignoreVset", this.ignoreVset);
		} // end try

		// catch Comparator creation exceptions and map to ConfigurationException
		catch (ComparatorCreationException e) {
			throw new ConfigurationException("Cannot instantiate LorsaTia Comparator", e);			
		}

		// catch feature exceptions and map to ConfigurationException
		catch (com.lorsatia.api.UnknownFeatureException e) {
			throw new ConfigurationException("Cannot configure LorsaTia Comparator", e);
		}
		return comparator;		
	}


	/*
	 * Builds the reader for the first source, chained through the first input filters
	 */
	private XMLReader buildFirstReader(Source source1) throws WrappedException, UnsupportedSourceException {
		
		XMLReader inputReader1;
		XMLReader xmlReader1 = createReader(source1);
		
		// If there are no input filters - this reader is what gets passed to the comparator together with an InputSource
		if (firstInputFilters == null || firstInputFilters.length==0)  inputReader1 = xmlReader1;
		else { // make this reader into the final input filter
			for (int i = 0; i < firstInputFilters.length; i++) { 	// pick out filters one by one, from first to last
				// Parents are reassigned on every call. Filters kept in the field are therefore
				// reused across comparisons, and each time they are attached to a newly created
				// reader. Filter 0 reads from the parser, filter i reads from filter i-1, and the
				// comparator reads from the last filter.
				if (i == 0) firstInputFilters[i].setParent(xmlReader1); 		// if first 
				else firstInputFilters[i].setParent(firstInputFilters[i-1]);  // if not first
			}
			// With three filters this returns firstInputFilters[2], whose parent chain leads back
			// through [1] and [0] to xmlReader1.
			inputReader1 = firstInputFilters[firstInputFilters.length-1]; // reference to final filter in the pipeline
		}
		return inputReader1;
	}


	/*
	 * Builds the reader for the second source, chained through the second input filters
	 */
	private XMLReader buildSecondReader(Source source2) throws WrappedException, UnsupportedSourceException {
		
		XMLReader inputReader2;
		XMLReader xmlReader2 = createReader(source2);
		
		// If there are no input filters - this reader is what gets passed to the comparator together with an InputSource
		if (secondInputFilters == null || secondInputFilters.length==0)  inputReader2 = xmlReader2;
		else { // make this reader into the final input filter
			for (int i = 0; i < secondInputFilters.length; i++) { 	// pick out filters one by one, from first to last
				// This follows the same chaining rule as the first input: filter 0 reads from the
				// new parser and each later filter reads from the one before it.
				if (i == 0) secondInputFilters[i].setParent(xmlReader2); 		// if first 
				else secondInputFilters[i].setParent(secondInputFilters[i-1]);  // if not first
			}
			inputReader2 = secondInputFilters[secondInputFilters.length-1]; // reference to final filter in the pipeline
		}
		return inputReader2;
	}
	
	
	public void compare(File file1, File file2, File outputFile) throws ProcessingException, ValidationException, ConfigurationException, WrappedException {
			try {
				// StreamSource and StreamResult are always supported by createReader, so
				// UnsupportedSourceException here would indicate an internal mismatch. That is why
				// it is rethrown unchecked.
				compare(new StreamSource(file1), new StreamSource(file2), new StreamResult(outputFile));
			}
			catch (UnsupportedSourceException e) {
				throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
			}
	}

	public void compare(Reader firstReader, Reader secondReader, Writer result)
	throws ProcessingException, ValidationException, ConfigurationException,
	com.lorsatia.dxp.WrappedException {
			try {
				compare(new StreamSource(firstReader), new StreamSource(secondReader), new StreamResult(result));
			}
			catch (UnsupportedSourceException e) {
				throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
			}
	}

	
	public void compare(InputStream firstStream, InputStream secondStream, OutputStream result)
	throws ProcessingException, ValidationException, ConfigurationException,
	WrappedException {
		try {
			compare(new StreamSource(firstStream), new StreamSource(secondStream), new StreamResult(result));
		}
		catch (UnsupportedSourceException e) {
			throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
		}
	}

	
	// compares two XML strings and appends the result to the buffer
	public void compare(String inputXML1, String inputXML2, StringBuffer result) 
	throws ProcessingException, ValidationException, ConfigurationException,
	WrappedException {
			StringWriter tmpresult = new StringWriter();
			// generate the output buffer
			try {
				// The strings are parsed as XML text, not as file names or URIs.
				compare(new StreamSource(new StringReader(inputXML1)), new StreamSource(new StringReader(inputXML2)), new StreamResult(tmpresult));
			}
			catch (UnsupportedSourceException e) {
				throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
			}
			// The result is appended to the buffer, not written over it. Earlier buffer contents
			// stay in front of it.
			result.append(tmpresult.toString());
	}

	/**
	 * Compares two URL inputs and writes the result to a URL.
	 */
	public void compare(URL url1, URL url2, URL result)
	throws ProcessingException, ValidationException, ConfigurationException, WrappedException {
		try {
			// The result URL is passed as a system id string, so StreamResult treats it as the
			// location to write to.
			compare(new StreamSource(url1.toString()), new StreamSource(url2.toString()), new StreamResult(result.toString()));
		}
		catch (UnsupportedSourceException e) {
			throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
		}
	}

	/**
	 * Compares two URL inputs and writes the result to a File.
	 */
	public void compare(URL url1, URL url2, File output)
	throws ProcessingException, ValidationException, ConfigurationException,
	com.lorsatia.dxp.WrappedException {
		try {
			compare(new StreamSource(url1.toString()), new StreamSource(url2.toString()), new StreamResult(output));
		}
		catch (UnsupportedSourceException e) {
			throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
		}
	}
	

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Compares two sources through their input filter pipelines and returns
	 * the boolean result of the underlying comparator.  Output filters are
	 * not used.
	 * 
	 * @param source1 an instance of {@link javax.xml.transform.Source}, this is the first input to be compared.
	 *                   
	 * @param source2 an instance of {@link javax.xml.transform.Source}, this is the second input to be compared.
	 * 
	 * @exception ProcessingException exception thrown by the underling Comparator instance
	 * 
	 * @exception ConfigurationException If the LorsaTia comparator cannot be
	 *                created or configured
	 * 
	 * @exception com.lorsatia.dxp.WrappedException if a parser cannot be instantiated for the input sources
	 * 
	 * @exception UnsupportedSourceException if a source is neither a SAXSource nor a StreamSource
	 * 
	 * @return the result of the comparison
	 */
	public boolean compare(Source source1, Source source2)
	throws ProcessingException, ConfigurationException, WrappedException, UnsupportedSourceException {

		// This variant returns only the comparator's boolean. Output filters and output properties
		// are not used, and outputFilters is left unchanged.
		com.lorsatia.api.Comparator comparator = createComparator();

		
		// build the first reader
		XMLReader inputReader1 = buildFirstReader(source1);

		// Build seconds filtered reader/source of second
		XMLReader inputReader2 = buildSecondReader(source2);

		InputSource inputSource1 = 
			SAXSource.sourceToInputSource(source1);
		
		InputSource inputSource2 = 
			SAXSource.sourceToInputSource(source2);
				
		// Perform the comparison using the comparator instance
		try {
			// The input filter chains are still applied, so the two documents are compared after
			// filtering.
			return comparator.compare(
					new SAXSource(inputReader1, inputSource1),
					new SAXSource(inputReader2, inputSource2));
		}
		catch (com.lorsatia.api.ProcessingException e) {
			throw new ProcessingException("Exception detected during pipeline processing", e);
		}
	}

	public boolean compare(File file1, File file2) throws ProcessingException, ConfigurationException, WrappedException {
		  try {
		  	return compare(new StreamSource(file1), new StreamSource(file2));
		  }
		  catch (UnsupportedSourceException e) {
		  	throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
		  }
	}
			
	public boolean compare(Reader reader1, Reader reader2) throws ProcessingException, ConfigurationException, WrappedException {
		  try {
		  	return compare(new StreamSource(reader1), new StreamSource(reader2));
		  }
		  catch (UnsupportedSourceException e) {
		  	throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
		  }
	}
	public boolean compare(InputStream stream1, InputStream stream2) throws ProcessingException, ConfigurationException, WrappedException {
		  try {
		  	return compare(new StreamSource(stream1), new StreamSource(stream2));
		  }
		  catch (UnsupportedSourceException e) {
		  	throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
		  }
	}

	// compares two XML strings
	public boolean compare(String string1, String string2) throws ProcessingException, ConfigurationException, WrappedException {
		  try {
		  	return compare(new StreamSource(new StringReader(string1)), new StreamSource(new StringReader(string2)));
		  }
		  catch (UnsupportedSourceException e) {
			throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
		  }
	}
	
	
	public boolean compare(URL url1, URL url2) throws ProcessingException, ConfigurationException, WrappedException {
		  try {
		  	return compare(new StreamSource(url1.toString()), new StreamSource(url2.toString()));
		  }
		  catch (UnsupportedSourceException e) {
		  	throw new TransformRuntimeException("Internal Erorr - Source mapping", e);
		  }
	}	
	
	// ---------------------------------------------------------------------------------------------------------------

	/**
	 * Creates the reader for an input source.  A SAXSource's own reader is
	 * used when it has one; otherwise a new namespace aware reader is created.
	 * The reader is configured with the features and properties set on this
	 * object and given an error handler.
	 * 
	 * @param inputSource the source to be read
	 *                       
	 * @throws WrappedException - wraps a ParserConfigurationException or a SAXException
	 * 
	 * @throws UnsupportedSourceException - if the source is neither a SAXSource nor a StreamSource
	 * 
	 * @return XMLReader that parses the specified Source.
	 */
	private XMLReader createReader (Source inputSource)
	throws WrappedException,UnsupportedSourceException {

		// create a new XMLReader which is configured properly
		XMLReader reader = null;
		// A fresh factory is made for each reader so that namespace awareness and entity settings
		// are set here and do not depend on the constructor's reader.
		SAXParserFactory saxFactory = null;
		saxFactory = SAXParserFactory.newInstance();
		saxFactory.setNamespaceAware(true);
		
		try {
			disableExternalEntities(saxFactory);

			if (inputSource instanceof SAXSource) {
				// A reader supplied inside a SAXSource is used as it is, but it is still
				// reconfigured below with the namespace settings and with the stored features,
				// properties and error handler.
				reader = ((SAXSource)inputSource).getXMLReader();
				if (reader == null) {
					reader = saxFactory.newSAXParser().getXMLReader();
				}				
			}
		
			else if (inputSource instanceof StreamSource) {
				reader = saxFactory.newSAXParser().getXMLReader();				
			}
			// source is of a subinterface we don't support/recognize
			else {
				// Only SAXSource and StreamSource are accepted. Any other Source, such as a
				// DOMSource, is rejected here before any parsing starts.
				throw new UnsupportedSourceException( "Input Sources of class: " + inputSource.getClass().getName() + " are not supported", inputSource.getClass());
			}		
		}
		catch ( ParserConfigurationException e) {
			throw new WrappedException("Cannot instantiate an XML parser", e);
		}

		catch (SAXException e) {
			throw new WrappedException("Unexpected exception when instantiating SAX Parser", e);
		}

		// Configuration comes after creation so that both reader origins, the SAXSource's own
		// reader and a newly built one, get identical settings.
		configureReader( reader );

		// This replaces any error handler already present on a reader supplied through a
		// SAXSource.
		reader.setErrorHandler(new ExceptionErrorHandler());

		return reader;
	}

	// parsers keep accepting a DOCTYPE but do not load external entities or an external DTD
	private static void disableExternalEntities(SAXParserFactory factory)
	throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		// A DOCTYPE is still accepted, but external general and parameter entities are not
		// fetched. A parser that does not recognize one of these feature names makes this throw,
		// which ends as a WrappedException in both callers.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This is a parser-specific feature name. A SAX parser factory that does not support it
		// will throw a SAXNotRecognizedException here.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	private void configureReader(XMLReader reader) throws TransformRuntimeException {
		
		try {
			// first set the two primary namespace features
			reader.setFeature(namespacesFeature, true);
			// These two values are applied first and cannot be overridden by the map loop, because
			// setFeature refuses to store either name.
			reader.setFeature(namespacePrefixesFeature, alwaysFalse);
			
			// add the features set on this PipelinedComparator object to the parser
			for ( Iterator it = featureValues.entrySet().iterator() ; it.hasNext()  ;) {
				Map.Entry entry = (Map.Entry) it.next() ;
				// Every stored feature was accepted by the constructor's reader when it was set. A
				// failure here means this reader differs from that one.
				reader.setFeature( (String)entry.getKey(), ((Boolean)entry.getValue()).booleanValue() ); 
			}
		}
		// the reader no longer accepts a feature that was accepted when it was set
		catch (SAXNotRecognizedException e) { 
			throw new TransformRuntimeException("Change in parser feature support between PipelinedComparator construction and use of .compare() method");
		}
		
		catch (SAXNotSupportedException e) {
			throw new TransformRuntimeException("Change in parser feature support between PipelinedComparator construction and use of .compare() method");
		}

		try {
			// then iterate through the propertys
			for (Iterator it = propertyValues.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// Properties are applied after features, in the map's iteration order. Only values
				// the probe reader accepted are in this map.
				reader.setProperty((String)entry.getKey(), entry.getValue());
			}
		}
		catch (SAXNotRecognizedException e) {
			throw new TransformRuntimeException("Change in parser property support between PipelinedComparator construction and use of .compare() method");
		}
		catch (SAXNotSupportedException e) {
			throw new TransformRuntimeException("Change in parser property support between PipelinedComparator construction and use of .compare() method");
		}

		return;
	}
	

	// accessors for subclasses
	protected XMLFilter[] getFirstInputFilters() {
		// This returns the live array, not a copy. Changes made through it affect the next
		// comparison.
		return firstInputFilters;
	}
	
	protected XMLFilter[] getSecondInputFilters() {
		return secondInputFilters;
	}
	
	protected Object[] getOutputFilters() {
		// After a Source-to-Result compare call, this array may also hold the identity handler
		// appended there.
		return outputFilters;
	}
	
}
