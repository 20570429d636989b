/*
 * Stand-in for the XML editor's AlternateRule (a set of style rules the view switches on and
 * off). The editor is not in these files; this holds only the members the diff module calls.
 */
package com.dallator.util.css;

import com.dallator.css.dom.CSSStyleSheetImpl;

public class AlternateRule {

	public void setEnabled(boolean enabled) {
	}

	/**
	 * Selects the rules of the style sheet whose property has the value.
	 */
	public void select(CSSStyleSheetImpl styleSheet, String property, String value) {
	}

	public void unselect() {
	}
}
