package com.dallator.edf.diffmodule.compare.filter;

import com.dallator.edf.diffmodule.compare.DiffHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Gives every diff element a diff index unique in the document, which the DiffManager navigates
 * by, and keeps each group index pointing at the index of its group leader.
 * The first pass keeps the valid indexes that are unique and numbers the other elements above the
 * highest. A later pass numbers all diff elements in document order from the base index, read
 * when it runs; it also covers the elements that the filters between the passes have made.
 */
public class DiffIndexValidationPreProcessingFilter implements DiffPreprocessingFilter, DiffHelper.TreeWalkerQualifier {

	/** The diff elements of the document last processed, in document order. */
	private final List diffNodes;

	/** The first index in slot 0, or null to start at 0. */
	private final int[] baseIndex;

	/**
	 * 0 or 1 keeps the valid unique indexes; any higher pass renumbers every diff element.
	 */
	private final long pass;

	public DiffIndexValidationPreProcessingFilter(long pass) {
		this(new ArrayList(), null, pass);
	}

	public DiffIndexValidationPreProcessingFilter(List diffNodes, int[] baseIndex, long pass) {
		this.diffNodes = diffNodes;
		// An array that is read in each call, so the caller can set the base after construction.
		this.baseIndex = baseIndex;
		this.pass = pass;
	}

	public void process(Document diffDocument, String engineOutput) {
		diffNodes.clear();
		DiffHelper.collectsDiffNodes(diffDocument.getDocumentElement(), diffNodes, this);
		int count = diffNodes.size();
		String[] indexes = new String[count];
		// index before -> index after
		Map renumbered = new HashMap();
		// With pass 0 or 1, next is raised past the highest kept index. For example, kept indexes
		// 3 and 7 with base 0 give next = 8.
		long next = null == baseIndex ? 0 : baseIndex[0];
		if (1 >= pass) {
			for (int i = 0; i < count; i++) {
				Attr index = DiffHelper.getDiffAttr((Element) diffNodes.get(i), DiffHelper.DIFF_INDEX_MARKER);
				long value = null == index ? -1 : parseIndex(index.getValue());
				// Keys are compared as strings. A later element with an index already taken gets a
				// new number.
				if (0 <= value && !renumbered.containsKey(index.getValue())) {
					indexes[i] = index.getValue();
					renumbered.put(indexes[i], indexes[i]);
					next = Math.max(next, value + 1);
				}
			}
		}
		for (int i = 0; i < count; i++) {
			if (null == indexes[i]) {
				Element element = (Element) diffNodes.get(i);
				Attr index = DiffHelper.getDiffAttr(element, DiffHelper.DIFF_INDEX_MARKER);
				indexes[i] = String.valueOf(next++);
				// An old index keeps pointing at the first element that had it, so groups follow
				// that element.
				if (null != index && !renumbered.containsKey(index.getValue())) {
					renumbered.put(index.getValue(), indexes[i]);
				}
				DiffHelper.setDiffAttr(element, DiffHelper.DIFF_INDEX_MARKER, indexes[i]);
			}
		}
		// A group whose leader index is gone is led by its first member.
		for (int i = 0; i < count; i++) {
			Attr group = DiffHelper.getDiffAttr((Element) diffNodes.get(i), DiffHelper.DIFF_GROUP_MARKER);
			if (null != group) {
				String leader = (String) renumbered.get(group.getValue());
				if (null == leader) {
					// The leader is stored, so later members of the same group follow the first
					// member.
					renumbered.put(group.getValue(), leader = indexes[i]);
				}
				group.setValue(leader);
			}
		}
	}

	/**
	 * Qualifies the elements the DiffManager tracks as diffs: ins, del and the elements marked as
	 * inserted, deleted, or with changed attributes or container.
	 */
	public boolean isQualifiedNode(Node node) {
		if (Node.ELEMENT_NODE != node.getNodeType()) {
			return false;
		}
		Element element = (Element) node;
		String name = element.getNodeName();
		return DiffHelper.NEW_TEXT_CONTAINER.equals(name) || DiffHelper.OLD_TEXT_CONTAINER.equals(name)
				|| null != DiffHelper.getDiffAttr(element, DiffHelper.NEW_NODE_MARKER)
				|| null != DiffHelper.getDiffAttr(element, DiffHelper.OLD_NODE_MARKER)
				|| null != DiffHelper.getDiffAttr(element, DiffHelper.OLD_ATTR_CONTAINER)
				|| null != DiffHelper.getDiffAttr(element, DiffHelper.NEW_ATTR_CONTAINER)
				|| null != DiffHelper.getDiffAttr(element, DiffHelper.NEW_CONTAINER_NODE);
	}

	private static long parseIndex(String index) {
		try {
			return Long.parseLong(index);
		} catch (NumberFormatException x) {
			// A missing or non-numeric index is treated like a negative one, and the element is
			// renumbered.
			return -1;
		}
	}
}
