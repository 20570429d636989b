/*
 * Stand-in for the XML editor's BaseToolkit, the base of the toolkits installed on an editor kit.
 * The editor is not in these files; this holds only the members the diff module calls.
 */
package com.dallator.edf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class BaseToolkit {

	private final XMLEditorKit editorKit;
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

	public BaseToolkit(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
	}

	public XMLEditorKit getEditorKit() {
		return editorKit;
	}

	public JXMLComponent getComponent() {
		return editorKit.getComponent();
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changes.addPropertyChangeListener(propertyName, listener);
	}

	protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
		changes.firePropertyChange(propertyName, oldValue, newValue);
	}
}
