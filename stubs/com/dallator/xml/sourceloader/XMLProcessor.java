/*
 * Stand-in for the XML editor's XMLProcessor. The editor is not in these files; this holds only
 * the members the diff module calls.
 */
package com.dallator.xml.sourceloader;

import com.dallator.util.text.XMLSource;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads documents namespace aware, with the parser features it is given.
 */
public class XMLProcessor {

	private int documentType;
	private Map features;

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public void setFeatures(Map features) {
		this.features = features;
	}

	/**
	 * Parses the text of the source and returns a source holding the document.
	 */
	public XMLSource process(XMLSource source) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		if (null != features) {
			for (Iterator it = features.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry feature = (Map.Entry) it.next();
				factory.setFeature((String) feature.getKey(), ((Boolean) feature.getValue()).booleanValue());
			}
		}
		XMLSource result = new XMLSource();
		result.setDocument(factory.newDocumentBuilder().parse(new InputSource(new StringReader(source.getText()))));
		return result;
	}
}
