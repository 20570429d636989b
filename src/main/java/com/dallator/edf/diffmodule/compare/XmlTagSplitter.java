package com.dallator.edf.diffmodule.compare;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Splits an XML document around the first element of a given name.
 */
class XmlTagSplitter {

	/**
	 * Returns three parts: the text up to the end of the element's start tag, its content, and the
	 * text from its end tag on. Without such an element the only part is the whole text.
	 */
	ArrayList<String> split(String xml, String tagName) throws SAXException, IOException {
		Finder finder = new Finder(tagName);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(finder);
			// DefaultHandler ignores recoverable errors and throws on fatal ones.
			reader.setErrorHandler(finder);
			// Parsing stops with Found at the element's end, so nothing after it is parsed or
			// checked.
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException x) {
			throw new SAXException(x);
		} catch (Found found) {
			// the element has ended
		}
		ArrayList<String> parts = new ArrayList<String>();
		// end stays null when no element of the name has closed.
		if (null == finder.end) {
			parts.add(xml);
		} else {
			// The locator points just past each tag. For example, in "<a><b>x</b></a>" split at b,
			// start is column 7, giving offset 6, and end is column 12, giving offset 11. The
			// parts are then "<a><b>", "x" and "</b></a>".
			int contentStart = offset(xml, finder.start);
			int tail = offset(xml, finder.end);
			// an empty element tag has no content and no end tag
			int contentEnd = contentStart == tail ? tail : xml.lastIndexOf("</", tail - 1);
			parts.add(xml.substring(0, contentStart));
			parts.add(xml.substring(contentStart, contentEnd));
			parts.add(xml.substring(contentEnd));
		}
		return parts;
	}

	/**
	 * Turns a line and column (both counted from 1) into an offset into the text.
	 */
	private static int offset(String xml, int[] lineColumn) {
		int offset = 0;
		// CR LF counts as one line break, as does a lone CR or a lone LF.
		for (int line = 1; line < lineColumn[0]; line++) {
			int lf = xml.indexOf('\n', offset);
			int cr = xml.indexOf('\r', offset);
			if (0 <= cr && (0 > lf || cr < lf)) {
				offset = cr + (cr + 1 == lf ? 2 : 1);
			} else {
				offset = lf + 1;
			}
		}
		// Columns count from 1, so one is taken off.
		return offset + lineColumn[1] - 1;
	}

	/**
	 * Thrown only to stop the parse once the element has ended.
	 */
	private static class Found extends SAXException {
	}

	/**
	 * Records where the start tag and the end tag of the first element with the name end.
	 */
	private static class Finder extends DefaultHandler {
		private final String tagName;
		private Locator locator;
		private int depth;
		int[] start;
		int[] end;

		Finder(String tagName) {
			this.tagName = tagName;
		}

		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// depth counts only elements of the name, so a nested one of the same name does not
			// end the match early. Only the outermost one is recorded.
			if (tagName.equals(qName) && 0 == depth++ && null == start) {
				start = new int[] { locator.getLineNumber(), locator.getColumnNumber() };
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			// The element has ended only when depth is back to 0.
			if (tagName.equals(qName) && 0 == --depth && null != start) {
				end = new int[] { locator.getLineNumber(), locator.getColumnNumber() };
				throw new Found();
			}
		}
	}
}
