/*
 * Stand-in for the XML editor's DOMToolkit. The editor is not in these files; this holds only the
 * members the diff module calls.
 */
package com.dallator.util.dom;

import java.util.Comparator;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMToolkit {

	/**
	 * Orders the nodes of one document in document order: an ancestor comes before its
	 * descendants.
	 */
	public static final Comparator NODE_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			if (o1 == o2) {
				return 0;
			}
			return 0 != (((Node) o1).compareDocumentPosition((Node) o2) & Node.DOCUMENT_POSITION_FOLLOWING) ? -1 : 1;
		}
	};

	/**
	 * Returns the nodes from root down to node, both included, or null when node is not root or
	 * below it.
	 */
	public static Node[] getPath(Node root, Node node) {
		int distance = getDistance(node, root);
		if (0 > distance) {
			return null;
		}
		Node[] path = new Node[distance + 1];
		for (; 0 <= distance; --distance, node = node.getParentNode()) {
			path[distance] = node;
		}
		return path;
	}

	/**
	 * Returns the number of steps from node up to ancestor, 0 for the node itself, or -1 when
	 * ancestor is not on the node's parent chain.
	 */
	public static int getDistance(Node node, Node ancestor) {
		for (int distance = 0; null != node; node = node.getParentNode(), ++distance) {
			if (node == ancestor) {
				return distance;
			}
		}
		return -1;
	}

	/**
	 * Returns the position of the node among its parent's children, or -1 without a parent.
	 */
	public static int indexOf(Node node) {
		if (null == node.getParentNode()) {
			return -1;
		}
		int index = 0;
		for (Node n = node.getPreviousSibling(); null != n; n = n.getPreviousSibling()) {
			++index;
		}
		return index;
	}

	/**
	 * Returns the child at the index, or null when the index is out of range (-1 included).
	 */
	public static Node getChild(Node parent, int index) {
		return 0 > index ? null : parent.getChildNodes().item(index);
	}

	/**
	 * Returns true when ancestor is a proper ancestor of node.
	 */
	public static boolean hasAncestorNode(Node node, Node ancestor) {
		return 0 < getDistance(node, ancestor);
	}

	/**
	 * Returns the deepest node that is an ancestor of both nodes or one of them, or null.
	 */
	public static Node getCommonAncestorContainer(Node node1, Node node2) {
		for (Node n = node1; null != n; n = n.getParentNode()) {
			if (0 <= getDistance(node2, n)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Looks up the namespace URI that the element or its ancestors declare for the prefix (null
	 * for the default namespace). The prefix "xml" is always bound.
	 */
	public static String lookupNamespaceURIDecl(Element element, String prefix) {
		if ("xml".equals(prefix)) {
			return "http://www.w3.org/XML/1998/namespace";
		}
		String name = null == prefix ? "xmlns" : prefix;
		for (Node n = element; null != n && Node.ELEMENT_NODE == n.getNodeType(); n = n.getParentNode()) {
			Attr decl = ((Element) n).getAttributeNodeNS("http://www.w3.org/2000/xmlns/", name);
			if (null != decl) {
				return decl.getValue();
			}
		}
		return null;
	}
}
