/*
 * Stand-in for the XML editor's XMLSerializer. The editor is not in these files; this holds only
 * the members the diff module calls.
 */
package com.dallator.xml.sourceloader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class XMLSerializer {

	/**
	 * Writes the node (a document, element or fragment) as XML text, without an XML declaration.
	 */
	public String serialize(Node node) {
		Document doc = Node.DOCUMENT_NODE == node.getNodeType() ? (Document) node : node.getOwnerDocument();
		LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
		return serializer.writeToString(node);
	}
}
