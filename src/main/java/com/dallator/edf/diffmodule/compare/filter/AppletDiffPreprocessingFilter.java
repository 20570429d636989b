package com.dallator.edf.diffmodule.compare.filter;

import com.dallator.edf.diffmodule.compare.DiffHelper;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * An applet shows none of its content, so the diffs inside it cannot be reached one by one. An
 * applet with diffs inside is replaced by its old and its new version, as a table is.
 */
public class AppletDiffPreprocessingFilter extends TableDiffPreprocessingFilter {

	/**
	 * @param tagName the name of the elements to replace, null for "applet"
	 */
	public AppletDiffPreprocessingFilter(String tagName) {
		// Another name replaces other elements that show their content only as a whole.
		super(null == tagName ? "applet" : tagName);
	}

	/**
	 * A single diff element inside, of any kind, is enough for the applet to be replaced.
	 */
	boolean isReplaced(Element applet) {
		// the diff elements only: every comment inside is marked, changed or not
		return 0 < DiffHelper.collectsDiffNodes(applet, new ArrayList(), new DiffIndexValidationPreProcessingFilter(0));
	}
}
