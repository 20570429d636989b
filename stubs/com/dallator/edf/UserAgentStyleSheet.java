/*
 * Stand-in for the XML editor's UserAgentStyleSheet. The editor is not in these files; this holds
 * only the members the diff module calls.
 */
package com.dallator.edf;

import java.beans.PropertyChangeListener;

public class UserAgentStyleSheet {

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	}
}
