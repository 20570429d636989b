/*
 * Stand-in for the XML editor's BooleanProperty. The editor is not in these files; this holds only
 * the members the diff module calls.
 */
package com.dallator.util.beans;

public class BooleanProperty {

	private boolean value;

	public void setBooleanValue(boolean value) {
		this.value = value;
	}
}
