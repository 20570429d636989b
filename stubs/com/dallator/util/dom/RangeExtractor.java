/*
 * Stand-in for the XML editor's RangeExtractor. The editor is not in these files; this holds only
 * the members the diff module calls.
 */
package com.dallator.util.dom;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class RangeExtractor {

	/**
	 * Returns one fragment with copies of the contents of all ranges, in the order given.
	 */
	public Node cloneContents(Range[] ranges) {
		DocumentFragment result = null;
		for (int i = 0; i < ranges.length; i++) {
			DocumentFragment part = ranges[i].cloneContents();
			if (null == result) {
				result = part;
			} else {
				result.appendChild(result.getOwnerDocument().importNode(part, true));
			}
		}
		return result;
	}
}
