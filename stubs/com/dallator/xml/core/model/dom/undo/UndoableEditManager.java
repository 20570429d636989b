/*
 * Stand-in for the XML editor's UndoableEditManager. The editor is not in these files; this holds
 * only the members the diff module calls.
 */
package com.dallator.xml.core.model.dom.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEditSupport;

/**
 * Collects the changes into named edits: endUndoableEdit closes the edit under way and reports it
 * to the listeners, if it has been named.
 */
public class UndoableEditManager extends UndoableEditSupport {

	private String presentationName;

	public void setPresentationName(String presentationName) {
		this.presentationName = presentationName;
	}

	public void endUndoableEdit() {
		if (null != presentationName) {
			final String name = presentationName;
			presentationName = null;
			postEdit(new AbstractUndoableEdit() {
				public String getPresentationName() {
					return name;
				}
			});
		}
	}
}
