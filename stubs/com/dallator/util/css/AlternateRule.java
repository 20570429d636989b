/*
 * Stand-in for the XML editor's AlternateRule (a set of style rules the view switches on and
 * off). The editor is not in these files; this holds only the members the diff module calls.
 */
package com.dallator.util.css;

import com.dallator.css.dom.CSSStyleSheetImpl;

public class AlternateRule {

	private boolean enabled = true;
	private CSSStyleSheetImpl styleSheet;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Selects the rules of the style sheet whose property has the value.
	 */
	public void select(CSSStyleSheetImpl styleSheet, String property, String value) {
		this.styleSheet = styleSheet;
	}

	public void unselect() {
		styleSheet = null;
	}
}
