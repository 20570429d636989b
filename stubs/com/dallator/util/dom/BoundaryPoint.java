/*
 * Stand-in for the XML editor's BoundaryPoint. The editor is not in these files; this holds only
 * the members the diff module calls.
 */
package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * A position in the DOM: a container and an offset into its children (or characters).
 */
public class BoundaryPoint {

	private Node container;
	private int offset;

	public BoundaryPoint() {
	}

	public BoundaryPoint(Node container, int offset) {
		this.container = container;
		this.offset = offset;
	}

	public Node getContainer() {
		return container;
	}

	public void setContainer(Node container) {
		this.container = container;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Places this point right after the node, in its parent.
	 */
	public void setAfter(Node node) {
		container = node.getParentNode();
		offset = DOMToolkit.indexOf(node) + 1;
	}
}
