/*
 * Stand-in for the XML editor's CSSStyleSheetImpl. The editor is not in these files; the diff
 * module only passes it on.
 */
package com.dallator.css.dom;

public class CSSStyleSheetImpl {
}
