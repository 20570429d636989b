/*
 * Stand-in for the XML editor's ChildInsertion. The editor is not in these files; this holds only
 * the members the diff module calls.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Inserts a node (a fragment: its children) at a position.
 */
public class ChildInsertion extends EditOperation {

	private Node node;
	private BoundaryPoint position;

	public ChildInsertion(XMLEditorKit editorKit) {
		super(editorKit);
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public void setPosition(BoundaryPoint position) {
		this.position = position;
	}

	public void performEditOperation() {
		Range[] tracked = trackChanges();
		Node parent = position.getContainer();
		parent.insertBefore(node, DOMToolkit.getChild(parent, position.getOffset()));
		followChanges(tracked);
	}
}
