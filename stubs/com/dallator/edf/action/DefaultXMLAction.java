/*
 * Stand-in for the XML editor's DefaultXMLAction, the base of its actions. The editor is not in
 * these files; this holds only the members the diff module calls.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DefaultXMLAction extends AbstractAction {

	private final XMLEditorKit editorKit;

	public DefaultXMLAction(String name, boolean enabled, XMLEditorKit editorKit, String shortDescription, int group) {
		super(name);
		this.editorKit = editorKit;
		setEnabled(enabled);
		putValue(SHORT_DESCRIPTION, shortDescription);
	}

	public XMLEditorKit getEditorKit() {
		return editorKit;
	}

	public Caret getCaret() {
		return editorKit.getCaret();
	}

	public String getShortDescription() {
		return (String) getValue(SHORT_DESCRIPTION);
	}

	protected boolean getEnabledState() {
		return true;
	}

	protected void init() {
	}

	protected void release() {
	}

	public void actionPerformed(ActionEvent e) {
		actionPerformedImpl(e);
	}

	protected void actionPerformedImpl(ActionEvent e) {
	}
}
