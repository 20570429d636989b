/*
 * Normalizes whitespace in a SAX stream. Character data is collected in textBuffer and emitted by
 * flushText at the next element start or end, prefix mapping, ignorable whitespace or comment, so
 * text split over several characters calls is treated as one run. preserveSpaceStack holds one
 * flag per open element, inherited from the parent and changed by xml:space, and it decides
 * whether buffered text is sent verbatim or collapsed. Attribute values are collapsed and trimmed
 * separately, and processing instructions are dropped.
 */
package com.lorsatia.pipe.filters;

import com.lorsatia.pipe.XMLFilterImpl2;

import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** collapses whitespace in text and attribute values, honouring xml:space */
public final class NormalizeSpace extends XMLFilterImpl2 {
	
	
	Stack preserveSpaceStack = new Stack();
	StringBuffer textBuffer = new StringBuffer();
	boolean normalizeAttValues = true;
	static char[] spaceChars = {' '};
	
	public NormalizeSpace() {
	}
	
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case; any other string, null
	 * included, turns attribute normalization off.
	 */
	public void setnormalizeAttValues(String value){
		normalizeAttValues = Boolean.valueOf(value).booleanValue();
	}
	
	/**
	 * Replaces each run of space, tab, CR or LF with one space, and spaceCount counts the extra
	 * characters skipped so the result can be sized. For example, a, space, newline, tab, b (5
	 * chars) skips 2 and yields "a b" (3 chars).
	 */
	private char[] collapseWhitespace(char[] ch) {
		char[] workingArray = new char[ch.length];
		int pos = 0;
		int spaceCount = 0;
		for (int i=0; i<ch.length; i++) {
			if (ch[i] == ' ' || ch[i] == '\t' || ch[i] == '\n' || ch[i] == '\r') {
				workingArray[pos] = ' ';
				pos++;
				while (((i+1) < ch.length) && (ch[i+1] == ' ' || ch[i+1] == '\t' || ch[i+1] == '\n' || ch[i+1] == '\r')) {
					i++;
					spaceCount++;
				}
			} else {
				workingArray[pos] = ch[i];
				pos++;
			}
		}
		char[] finalArray = new char[ch.length - spaceCount];
		System.arraycopy(workingArray,0,finalArray,0,finalArray.length);
		return finalArray;
	}
	
	public void startPrefixMapping (String prefix, String uri) throws SAXException {
		// Text seen so far belongs to the enclosing element, so it is flushed under that element's
		// flag before the new mapping is announced.
		if (textBuffer.length() > 0) {
			flushText();
		}
		super.startPrefixMapping(prefix,uri);
	}
	
	public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (textBuffer.length() > 0) {
			flushText();
		}
		boolean inheritPreserve = false;
		try {
			// The root element has no parent flag, so the empty stack leaves the default of false,
			// which means collapse.
			inheritPreserve = ((Boolean)preserveSpaceStack.peek()).booleanValue();
		} catch (EmptyStackException e) {
		}
		
		int spaceind = atts.getIndex("http://www.w3.org/XML/1998/namespace", "space");
		if (spaceind != -1){
			String preserveString = atts.getValue(spaceind);
			// Only "preserve" and "default" change the inherited flag; any other value keeps it.
			if (preserveString != null) {
				if (preserveString.equals("preserve")) {
					inheritPreserve = true;
				}
				else if (preserveString.equals("default")) {
					inheritPreserve = false;
				}
			}
		}
		preserveSpaceStack.push(new Boolean(inheritPreserve));
		// Attribute values are collapsed and trimmed unless normalizeAttValues is false; xml:space
		// is not consulted here.
		Attributes newAtts = new AttributesImpl();
		for (int i=0; i < atts.getLength(); i++) {
			String temp = normalizeAttValues ? new String(collapseWhitespace(atts.getValue(i).toCharArray())).trim() : atts.getValue(i);
			((AttributesImpl)newAtts).addAttribute(atts.getURI(i), atts.getLocalName(i), atts.getQName(i), atts.getType(i), temp);
		}
		super.startElement(namespaceURI, localName, qName, newAtts);
	}
	
	public void endElement (String namespaceURI, String localName, String qName) throws SAXException {
		// Flushes before popping so that the text is judged by the closing element's own flag.
		if (textBuffer.length() > 0) {
			flushText();
		}
		preserveSpaceStack.pop();
		super.endElement(namespaceURI, localName, qName);
	}
	
	public void characters (char[] ch, int start, int len) throws SAXException {
		textBuffer.append(ch, start, len);
	}
	
	public void ignorableWhitespace (char[] ch, int start, int len) throws SAXException {
		if (textBuffer.length() > 0) {
			flushText();
		}	
		// Outside preserve mode, ignorable whitespace that trims to nothing is dropped; inside
		// preserve mode it is passed on unchanged.
		if (! ((Boolean)preserveSpaceStack.peek()).booleanValue()) {
			String whitespace = new String(ch,start,len);
			if (! whitespace.trim().equals("")){
				super.ignorableWhitespace(ch,start,len);
			}
		}
		else {
			super.ignorableWhitespace(ch,start,len);
		}
	}
	
	public void processingInstruction(String target, String data) throws SAXException {
	}

	public void comment(char[] ch, int start, int len) throws SAXException {
		// Text before the comment is flushed first to keep document order.
		if (textBuffer.length() > 0) {
			flushText();
		}
		super.comment(ch, start, len);
	}
	
	private void flushText() throws SAXException {
		if (((Boolean)preserveSpaceStack.peek()).booleanValue()) {
			char[] newchar = new char[textBuffer.length()];
			textBuffer.getChars(0,textBuffer.length(),newchar,0);
			super.characters(newchar, 0, newchar.length);
		}
		else {
			String existingStr = textBuffer.toString();
			// Whitespace-only text is dropped. Any text that remains holds a non-space character,
			// so nchar is non-empty, and when it has both a leading and a trailing space it is at
			// least three long.
			if (! existingStr.trim().equals("")) {
				char[] newchar = new char[textBuffer.length()];
				textBuffer.getChars(0,textBuffer.length(),newchar,0);
				char[] nchar = collapseWhitespace(newchar);
				boolean leadingSpace = false;
				boolean trailingSpace = false;
				
				if (nchar[0] == ' ') {
					leadingSpace = true;
				}
				if (nchar[nchar.length-1] == ' ') {
					trailingSpace = true;
				}
				// Edge spaces go out as separate one-space events around the core, so newline, two
				// spaces, foo, newline becomes " ", "foo", " ".
				if (leadingSpace){
					super.characters(spaceChars, 0, 1);
				}
				if (leadingSpace && trailingSpace) {
					super.characters(nchar,1,nchar.length-2);
				}
				else if (leadingSpace) {
					super.characters(nchar,1,nchar.length-1);
				}
				else if (trailingSpace) {
					super.characters(nchar,0,nchar.length-1);
				}
				else {
					super.characters(nchar,0,nchar.length);
				}
				if (trailingSpace) {
					super.characters(spaceChars, 0, 1);
				}
			}
		}
		// A fresh buffer so that the next run of text starts empty.
		textBuffer = new StringBuffer();
	}
}
