/*
 * Stand-in for the XML editor's BoundaryContainer. The editor is not in these files; this holds
 * only the members the diff module calls, plus the Range methods its edit operations use.
 */
package com.dallator.util.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;

/**
 * A range between two boundary points. Cloning, extracting and deleting the contents are done
 * through a range of the JDK's DOM.
 */
public class BoundaryContainer implements Range {

	private final BoundaryPoint start = new BoundaryPoint();
	private final BoundaryPoint end = new BoundaryPoint();

	public BoundaryContainer() {
	}

	/**
	 * Selects the node, or its contents when it has no parent.
	 */
	public BoundaryContainer(Node node) {
		if (null == node.getParentNode()) {
			selectNodeContents(node);
		} else {
			selectNode(node);
		}
	}

	public BoundaryContainer(BoundaryContainer range) {
		this(range.start, range.end);
	}

	public BoundaryContainer(BoundaryPoint start, BoundaryPoint end) {
		setStart(start.getContainer(), start.getOffset());
		setEnd(end.getContainer(), end.getOffset());
	}

	public Node getStartContainer() {
		return start.getContainer();
	}

	public int getStartOffset() {
		return start.getOffset();
	}

	public Node getEndContainer() {
		return end.getContainer();
	}

	public int getEndOffset() {
		return end.getOffset();
	}

	public void setStartContainer(Node container) {
		start.setContainer(container);
	}

	public void setStartOffset(int offset) {
		start.setOffset(offset);
	}

	public void setEndContainer(Node container) {
		end.setContainer(container);
	}

	public void setEndOffset(int offset) {
		end.setOffset(offset);
	}

	public boolean getCollapsed() {
		return start.getContainer() == end.getContainer() && start.getOffset() == end.getOffset();
	}

	public Node getCommonAncestorContainer() {
		return DOMToolkit.getCommonAncestorContainer(start.getContainer(), end.getContainer());
	}

	public void setStart(Node container, int offset) {
		start.setContainer(container);
		start.setOffset(offset);
	}

	public void setEnd(Node container, int offset) {
		end.setContainer(container);
		end.setOffset(offset);
	}

	public void selectNode(Node node) {
		int index = DOMToolkit.indexOf(node);
		setStart(node.getParentNode(), index);
		setEnd(node.getParentNode(), index + 1);
	}

	public void selectNodeContents(Node node) {
		setStart(node, 0);
		setEnd(node, Node.ELEMENT_NODE == node.getNodeType() || Node.DOCUMENT_NODE == node.getNodeType()
				|| Node.DOCUMENT_FRAGMENT_NODE == node.getNodeType() ? node.getChildNodes().getLength() : node.getNodeValue().length());
	}

	public void collapse(boolean toStart) {
		if (toStart) {
			setEnd(start.getContainer(), start.getOffset());
		} else {
			setStart(end.getContainer(), end.getOffset());
		}
	}

	public DocumentFragment cloneContents() {
		Range range = createDOMRange();
		try {
			return range.cloneContents();
		} finally {
			range.detach();
		}
	}

	/**
	 * Moves the contents into a fragment; this range is collapsed to where they were.
	 */
	public DocumentFragment extractContents() {
		Range range = createDOMRange();
		try {
			return range.extractContents();
		} finally {
			setStart(range.getStartContainer(), range.getStartOffset());
			collapse(true);
			range.detach();
		}
	}

	public void deleteContents() {
		Range range = createDOMRange();
		try {
			range.deleteContents();
		} finally {
			setStart(range.getStartContainer(), range.getStartOffset());
			collapse(true);
			range.detach();
		}
	}

	/**
	 * Creates a range of the JDK's DOM (which follows later changes of the document) with the
	 * boundaries of the given one.
	 */
	public static Range createDOMRange(Range bounds) {
		Node container = bounds.getStartContainer();
		Document doc = Node.DOCUMENT_NODE == container.getNodeType() ? (Document) container : container.getOwnerDocument();
		Range range = ((DocumentRange) doc).createRange();
		range.setStart(container, bounds.getStartOffset());
		range.setEnd(bounds.getEndContainer(), bounds.getEndOffset());
		return range;
	}

	private Range createDOMRange() {
		return createDOMRange(this);
	}

	public void setStartBefore(Node refNode) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setStartBefore");
	}

	public void setStartAfter(Node refNode) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setStartAfter");
	}

	public void setEndBefore(Node refNode) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setEndBefore");
	}

	public void setEndAfter(Node refNode) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setEndAfter");
	}

	public short compareBoundaryPoints(short how, Range sourceRange) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "compareBoundaryPoints");
	}

	public void insertNode(Node newNode) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "insertNode");
	}

	public void surroundContents(Node newParent) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "surroundContents");
	}

	public Range cloneRange() {
		return new BoundaryContainer(this);
	}

	public void detach() {
	}
}
