/*
 * Stand-in for the XML editor's IntegerPropertyAction, an action that sets an int property. The
 * editor is not in these files; this holds only the members the diff module calls.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;

import java.awt.event.ActionEvent;
import java.beans.PropertyDescriptor;

public class IntegerPropertyAction extends DefaultXMLAction {

	private final String propertyName;
	private int newValue;

	public IntegerPropertyAction(String name, boolean enabled, XMLEditorKit editorKit, String shortDescription, int group,
			String propertyName, int defaultValue) {
		super(name, enabled, editorKit, shortDescription, group);
		this.propertyName = propertyName;
		this.newValue = defaultValue;
	}

	public void setNewValueConstant(int newValue) {
		this.newValue = newValue;
	}

	public Object getPropertyObject() {
		return getEditorKit();
	}

	/**
	 * Sets the property of the property object to the value constant.
	 */
	protected void actionPerformedImpl(ActionEvent e) {
		Object target = getPropertyObject();
		try {
			new PropertyDescriptor(propertyName, target.getClass()).getWriteMethod().invoke(target, Integer.valueOf(newValue));
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
}
