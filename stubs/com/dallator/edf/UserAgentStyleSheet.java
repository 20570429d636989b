/*
 * Stand-in for the XML editor's UserAgentStyleSheet. The editor is not in these files; this holds
 * only the members the diff module calls.
 */
package com.dallator.edf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class UserAgentStyleSheet {

	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changes.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changes.removePropertyChangeListener(propertyName, listener);
	}
}
