/*
 * Stand-in for the XML editor's URLToolkit. The editor is not in these files; this holds only the
 * members the diff module calls.
 */
package com.dallator.util.url;

import java.net.URL;

public class URLToolkit {

	public static URL getResource(Class anchor, String name) {
		return anchor.getResource(name);
	}
}
