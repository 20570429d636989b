/*
 * Stand-in for the XML editor's SystemToolkit. The editor is not in these files; this holds only
 * the members the diff module calls.
 */
package com.dallator.util;

public class SystemToolkit {

	public static boolean objectEquals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
}
