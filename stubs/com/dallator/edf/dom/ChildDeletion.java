/*
 * Stand-in for the XML editor's ChildDeletion. The editor is not in these files; this holds only
 * the members the diff module calls.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Removes a node from its parent.
 */
public class ChildDeletion extends EditOperation {

	private Node node;

	public ChildDeletion(XMLEditorKit editorKit) {
		super(editorKit);
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public void performEditOperation() {
		Range[] tracked = trackChanges();
		node.getParentNode().removeChild(node);
		followChanges(tracked);
	}
}
