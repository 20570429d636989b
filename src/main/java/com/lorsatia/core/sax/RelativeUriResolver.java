/*
 * Resolves an href against a base that starts with uriPrefix, joining the base's directory part,
 * up to its last '/', with the href and returning the result as a StreamSource. Every other case
 * returns null, which under JAXP lets the processor fall back to its default resolution.
 */
package com.lorsatia.core.sax;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

class RelativeUriResolver implements URIResolver {

	RelativeUriResolver(SaxSourceParser parser) {
		this.document = parser;
	}
	private final SaxSourceParser document;

	public Source resolve(String href, String base) {
		if (base == null || !base.startsWith(uriPrefix)) {
			return null;
		} else {
			int lastSlashPos = base.lastIndexOf('/');
			// A base with no '/', or with only a leading one, yields null.
			if (lastSlashPos > 0) {
				String baseDir = base.substring(0, lastSlashPos);
				String absoluteUri = baseDir + "" + href;
				try {
					// The URI is built only to reject malformed strings, whose URISyntaxException
					// falls through to null; '.' and '..' segments are not normalized.
					URI uri = new URI(absoluteUri);
					return new StreamSource(uri.toString());
				} catch (URISyntaxException e) {
					// ignore
				}
			}
		}
		return null;
	}
	private static final String uriPrefix = decode(xorChars(""));

	// String decoding helpers
	private static char[] xorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length == 1) {
			c[0] ^= 0x6A;
		}
		return c;
	}

	private static String decode(char[] c) {
		for (int i = 0, e = c.length; i < e; i++) {
			switch (i % 5) {
			case 0:
				c[i] = (char) (c[i] ^ 0x79);
				break;
			case 1:
				c[i] = (char) (c[i] ^ 0x79);
				break;
			case 2:
				c[i] = (char) (c[i] ^ 0x06);
				break;
			case 3:
				c[i] = (char) (c[i] ^ 0x07);
				break;
			default:
				c[i] = (char) (c[i] ^ 0x6A);
			}
		}
		return new String(c).intern();
	}
}
