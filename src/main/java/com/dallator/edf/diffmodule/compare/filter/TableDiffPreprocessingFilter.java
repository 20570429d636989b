package com.dallator.edf.diffmodule.compare.filter;

import com.dallator.edf.diffmodule.compare.DiffHelper;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A table in which a cell spans other columns or rows than before cannot take its diffs one by
 * one: accepting some of them would break its grid. Such a table is replaced by its old version,
 * marked deleted, and its new version, marked inserted, which form one group. The group index is
 * the lowest diff index found in the table, so the index filter must have run before.
 */
public class TableDiffPreprocessingFilter implements DiffPreprocessingFilter {

	private final String tagName;

	public TableDiffPreprocessingFilter() {
		this("table");
	}

	/**
	 * The subclass uses this to pick another element name.
	 */
	TableDiffPreprocessingFilter(String tagName) {
		this.tagName = tagName;
	}

	public void process(Document diffDocument, String engineOutput) {
		DiffHelper.TreeWalker walker = new DiffHelper.TreeWalker(diffDocument.getDocumentElement());
		Element element;
		while (null != (element = walker.getNext(tagName))) {
			// An element already marked inserted or deleted as a whole is one diff already and is
			// left as it is.
			if (null == DiffHelper.getDiffAttr(element, DiffHelper.NEW_NODE_MARKER)
					&& null == DiffHelper.getDiffAttr(element, DiffHelper.OLD_NODE_MARKER)
					&& isReplaced(element)) {
				replace(walker, element);
			}
		}
	}

	/**
	 * Whether a cell's colspan or rowspan has changed.
	 */
	boolean isReplaced(Element table) {
		ArrayList diffs = new ArrayList();
		DiffHelper.collectsDiffNodes(table, diffs, null);
		for (int i = 0; i < diffs.size(); i++) {
			// Nodes that are not elements carry no attributes and are skipped.
			if (diffs.get(i) instanceof Element) {
				Element diff = (Element) diffs.get(i);
				Attr attrs;
				if ((null != (attrs = DiffHelper.getDiffAttr(diff, DiffHelper.OLD_ATTR_CONTAINER)) && DiffHelper.hasCellSpan(attrs.getValue()))
						|| (null != (attrs = DiffHelper.getDiffAttr(diff, DiffHelper.NEW_ATTR_CONTAINER)) && DiffHelper.hasCellSpan(attrs.getValue()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Puts the old and the new version before the element and removes it; the walker then goes on
	 * with the old version.
	 */
	private static void replace(DiffHelper.TreeWalker walker, Element element) {
		Node parent = element.getParentNode();
		// integrateAll fills range. range[0] stays -1 when no diff index is found, and then no
		// group is set.
		long[] range = new long[] { -1, -1 };
		// Both clones go before the element, old version first, so they take its place in that
		// order.
		Element oldVersion = (Element) parent.insertBefore(element.cloneNode(true), element);
		oldVersion = DiffHelper.integrateAll(oldVersion, false, range);
		Element newVersion = (Element) parent.insertBefore(element.cloneNode(true), element);
		newVersion = DiffHelper.integrateAll(newVersion, true, null);
		// Removal goes through the walker so that its position stays valid.
		walker.removeCurrentNode();
		mark(oldVersion, DiffHelper.OLD_NODE_MARKER, range[0]);
		mark(newVersion, DiffHelper.NEW_NODE_MARKER, range[0]);
	}

	/**
	 * A null version is left unmarked.
	 */
	private static void mark(Element version, String marker, long group) {
		if (null != version) {
			DiffHelper.setDiffAttr(version, marker, "true");
			if (0 <= group) {
				DiffHelper.setDiffAttr(version, DiffHelper.DIFF_GROUP_MARKER, String.valueOf(group));
			}
		}
	}
}
