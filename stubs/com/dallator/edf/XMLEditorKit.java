/*
 * Stand-in for the XML editor's XMLEditorKit, which holds an open document. The editor is not in
 * these files; this holds only the members the diff module calls, and firePropertyChange for the
 * one who plays the editor.
 */
package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.w3c.dom.Document;

public class XMLEditorKit {

	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private final Document document;
	private final Caret caret = new Caret();
	private final UndoableEditManager undoableEditManager = new UndoableEditManager();
	private final JXMLComponent component = new JXMLComponent();

	/**
	 * Opens the document, with the caret at the start of its root element.
	 */
	public XMLEditorKit(Document document) {
		this.document = document;
		if (null != document && null != document.getDocumentElement()) {
			BoundaryPoint start = new BoundaryPoint(document.getDocumentElement(), 0);
			caret.select(new BoundaryContainer(start, start));
		}
	}

	public Document getDocument() {
		return document;
	}

	public Caret getCaret() {
		return caret;
	}

	public UndoableEditManager getUndoableEditManager() {
		return undoableEditManager;
	}

	public JXMLComponent getComponent() {
		return component;
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changes.addPropertyChangeListener(propertyName, listener);
	}

	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		changes.firePropertyChange(propertyName, oldValue, newValue);
	}
}
