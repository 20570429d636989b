/*
 * Stand-in for the XML editor's TreeWalker. The editor is not in these files; this holds only the
 * members the diff module calls.
 */
package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * Walks the whole document from a node, forwards or backwards. Each step goes down into the
 * current node, to its sibling, or up to its parent; getLastDirection tells which:
 * forwards 1 (first child), 2 (next sibling), 3 (up, leaving the parent);
 * backwards 4 (last child), 5 (previous sibling), 6 (up, leaving the parent).
 */
public class TreeWalker {

	private Node current;

	/** Whether the next step may go down into the children of current. */
	private boolean open;

	private int lastDirection;

	public TreeWalker() {
	}

	public TreeWalker(Node node) {
		current = node;
		open = true;
	}

	/**
	 * Places the walker so that the next forward step returns the child of parent at index.
	 */
	public void initForwards(Node parent, int index) {
		Node previous = DOMToolkit.getChild(parent, index - 1);
		if (null == previous) {
			// before the first child, or past the last one
			current = parent;
			open = 0 >= index;
		} else {
			current = previous;
			open = false;
		}
	}

	/**
	 * Steps forwards and returns the new current node, or null at the end.
	 * @param mode 0 for a plain step, 1 to step over the children of the current node
	 */
	public Node next(int mode) {
		return step(true, 1 == mode);
	}

	/**
	 * Steps backwards and returns the new current node, or null at the start.
	 * @param mode 0 for a plain step, 1 to step over the children of the current node
	 */
	public Node previous(int mode) {
		return step(false, 1 == mode);
	}

	public int getLastDirection() {
		return lastDirection;
	}

	private Node step(boolean forwards, boolean skipChildren) {
		if (null == current) {
			return null;
		}
		Node n = open && !skipChildren ? (forwards ? current.getFirstChild() : current.getLastChild()) : null;
		if (null != n) {
			lastDirection = forwards ? 1 : 4;
		} else if (null != (n = forwards ? current.getNextSibling() : current.getPreviousSibling())) {
			lastDirection = forwards ? 2 : 5;
		} else {
			n = current.getParentNode();
			lastDirection = forwards ? 3 : 6;
			open = false;
			return current = n;
		}
		open = true;
		return current = n;
	}
}
