/*
 * Filters a SAX stream by dropping the events of three lorsatia namespaces and forwarding
 * everything else through the superclass. Prefix mappings are tracked per prefix on stacks, so
 * each end mapping follows the decision made for its start. Each element pushes a keep flag on
 * keepStack in startElement and pops it in endElement. characters reads the top flag, so text
 * directly inside a dropped element is suppressed, while its child elements are judged on their
 * own namespace.
 */
package com.lorsatia.pipe.filters;

import com.lorsatia.pipe.XMLFilterImpl2;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Drops elements, attributes and prefix mappings in the well-formed-delta, warning and
 * anonymous-attribute namespaces, and keeps other lorsatia elements with their attributes.
 */
public final class CleanHouse extends XMLFilterImpl2 {
	static String wellFormedUri = "http://www.lorsatia.com/ns/well-formed-delta-v1";
	static String warningUri = "http://www.lorsatia.com/ns/warning-for-2-way-merge";
	static String lorsatiaNs = "http://www.lorsatia.com/ns";
	static String anonymousAttrUri = "http://www.lorsatia.com/ns/anonymous-attribute";
        static String dxaPrefix = "dxa";
	static String lorsatiaPrefix = "lorsatia";
	static String dxwarnPrefix = "dxwarn2";
	Stack keepStack = new Stack();
	/**
	 * Per prefix, one Boolean per mapping in scope: true if its start was passed on.
	 */
	java.util.Map prefixStacks = new java.util.HashMap();
	
	public void startPrefixMapping (String prefix, String uri) throws SAXException {
		// Prefix URIs are tested with startsWith, so a URI that extends one of the three
		// namespaces is also dropped, while elements and attributes below are matched exactly.
		boolean passed = ! uri.startsWith(wellFormedUri) && (! uri.startsWith(warningUri)) && (! uri.startsWith(anonymousAttrUri));
		((Stack) prefixStacks.computeIfAbsent(prefix, p -> new Stack())).push(new Boolean(passed));
		if (passed){
			super.startPrefixMapping(prefix, uri);
		}
	}
	
	public void endPrefixMapping (String prefix) throws SAXException {
		// Matches the start mapping of the prefix, so an end is passed on exactly when its start was.
		if (((Boolean) ((Stack) prefixStacks.get(prefix)).pop()).booleanValue()){
			super.endPrefixMapping(prefix);
		}
	}
	
	public void startElement (String uri, String localName, String qName, Attributes atts) throws SAXException{
		if (uri.equals(wellFormedUri) || uri.equals(warningUri) || uri.equals(anonymousAttrUri)){
			// The false flag suppresses this element's own text; the start event itself is not
			// forwarded.
			keepStack.push(new Boolean(false));
		}
		else if (uri.startsWith(lorsatiaNs)) {
			keepStack.push(new Boolean(true));
			AttributesImpl newAtts = new AttributesImpl(atts);
			int colIndex = qName.indexOf(":");
			String prefix = "";
			if (colIndex != -1) {
				prefix = qName.substring(0, colIndex);
			}
			super.startElement(uri, localName, qName, newAtts);
		} else {
			keepStack.push(new Boolean(true));
			AttributesImpl newAtts = new AttributesImpl(atts);
			// Walks backwards so that removing entry i shifts only later entries and the lower
			// indexes still match atts.
			for (int i=atts.getLength()-1; i>=0; i--){
				String attQName = atts.getQName(i);
				String attUri = atts.getURI(i);
				// Attributes whose qualified name starts with xmlns: are removed along with
				// attributes of the three dropped namespaces.
				if (attQName.startsWith("xmlns:")) {
					newAtts.removeAttribute(i);
				}
				else if (attUri.equals(wellFormedUri) || attUri.equals(warningUri) || attUri.equals(anonymousAttrUri)) {
					newAtts.removeAttribute(i);
				}
			}
			super.startElement(uri,localName,qName, newAtts);
		}
	}
	
	
	/**
	 * Each branch pops exactly once per element, which keeps keepStack in step with startElement;
	 * only elements of the three namespaces lose their end event.
	 */
	public void endElement (String uri, String localName, String qName) throws SAXException {
		if (uri.equals(wellFormedUri) || uri.equals(warningUri) || uri.equals(anonymousAttrUri)){
			keepStack.pop();
		} else {
			if (uri.startsWith(lorsatiaNs)) {
				keepStack.pop();
				super.endElement(uri, localName, qName);
			}
			else {
				keepStack.pop();
				super.endElement(uri, localName, qName);
			}
		}
	}
	
	public void characters (char[] ch, int start, int len) throws SAXException {
		// Relies on an enclosing startElement having pushed a flag; the innermost open element
		// decides.
		if (((Boolean)keepStack.peek()).booleanValue()){
			super.characters(ch,start,len);
		}
	}
}
