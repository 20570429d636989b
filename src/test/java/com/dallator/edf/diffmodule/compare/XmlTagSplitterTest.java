/*
 * Checks that XmlTagSplitter cuts XML text into three parts around the first element of the given
 * name: through its start tag, its content, and from its end tag on.
 */
package com.dallator.edf.diffmodule.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.xml.sax.SAXException;

public class XmlTagSplitterTest {

	@Test
	public void splitsAroundTheFirstElementOfTheName() throws Exception {
		XmlTagSplitter splitter = new XmlTagSplitter();
		// Nested same-name elements and a comment holding the end tag do not end the content.
		assertEquals(Arrays.asList("<?xml version=\"1.0\"?>\r\n<html>\r\n<body class=\"a\">", "\r\n<p>x<body>y</body></p><!-- </body> -->\n",
				"</body >\n</html>"),
				splitter.split("<?xml version=\"1.0\"?>\r\n<html>\r\n<body class=\"a\">\r\n<p>x<body>y</body></p><!-- </body> -->\n</body >\n</html>", "body"));
		assertEquals(Arrays.asList("<html><body/>", "", "</html>"), splitter.split("<html><body/></html>", "body"));
		// Without the element the text comes back whole, as one part.
		assertEquals(Arrays.asList("<html><head/></html>"), splitter.split("<html><head/></html>", "body"));
		try {
			// An unclosed element throws SAXException.
			splitter.split("<html><body></html>", "body");
			fail();
		} catch (SAXException expected) {
		}
	}
}
