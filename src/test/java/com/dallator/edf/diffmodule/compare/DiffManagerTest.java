/*
 * Exercises the diff manager on small documents parsed from strings: each test wraps a body
 * holding namespaced diff markup, opens it through an editor kit and a DiffToolkit, then checks
 * the diff list, navigation, accepting and rejecting, and the display mode. The manager works on
 * the test's own DOM, so nodes a test adds or removes directly show up in the next getListDiff.
 */
package com.dallator.edf.diffmodule.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DiffManagerTest {

	/**
	 * Namespace of every diff attribute; parse binds it to the rodiff prefix on the root, and the
	 * tests read and write attributes by it.
	 */
	static final String R = "http://www.dallator.com/ns/diff/rodiff";

	/** Per kind of diff: the diff document's body, then the body accepted and rejected. */
	static final String[][] KINDS = {
		{ "<p>a <ins rodiff:index=\"1\">b </ins>c</p>", "<p>a b c</p>", "<p>a c</p>" },
		{ "<p>a <del rodiff:index=\"2\">b </del>c</p>", "<p>a c</p>", "<p>a b c</p>" },
		{ "<p><del rodiff:group=\"3\" rodiff:index=\"3\">x</del><ins rodiff:group=\"3\" rodiff:index=\"4\">y</ins></p>", "<p>y</p>", "<p>x</p>" },
		{ "<p class=\"n\" id=\"i\" rodiff:index=\"5\" rodiff:new-attributes='class=\"n\" id=\"i\"' rodiff:old-attributes='class=\"o\"'>t</p>",
			"<p class=\"n\" id=\"i\">t</p>", "<p class=\"o\">t</p>" },
		{ "<p><b rodiff:index=\"6\" rodiff:new-container=\"true\">t</b></p>", "<p><b>t</b></p>", "<p>t</p>" },
		{ "<p rodiff:index=\"7\" rodiff:insert=\"true\">u</p>", "<p>u</p>", "" },
		{ "<p rodiff:delete=\"true\" rodiff:index=\"8\">v</p>", "", "<p>v</p>" },
	};

	static Document parse(String body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so rodiff attributes land in the R namespace, where index and the manager look
		// them up.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(
				"<html xmlns:rodiff=\"" + R + "\"><body>" + body + "</body></html>")));
	}

	/** Opens the document the way the editor does. */
	static DiffToolkit open(Document doc) {
		XMLEditorKit kit = new XMLEditorKit(doc);
		DiffToolkit toolkit = new DiffToolkit(kit);
		kit.firePropertyChange("document", null, doc);
		return toolkit;
	}

	static Element body(Document doc) {
		return (Element) doc.getElementsByTagName("body").item(0);
	}

	/** The body's content as text. */
	static String text(Document doc) {
		StringBuffer text = new StringBuffer();
		// Each child is serialized on its own, so the body tag is left out and an empty body gives
		// the empty string, as some samples expect.
		for (Node n = body(doc).getFirstChild(); null != n; n = n.getNextSibling()) {
			text.append(new XMLSerializer().serialize(n));
		}
		return text.toString();
	}

	static String index(Node diff) {
		return null == diff ? null : ((Element) diff).getAttributeNS(R, "index");
	}

	@Test
	public void tracksTheDiffsInDocumentOrderAndAfterChanges() throws Exception {
		// An insertion, a del and an ins sharing group 3, and an attribute change.
		Document doc = parse(KINDS[0][0] + KINDS[2][0] + KINDS[3][0]);
		DiffManager manager = open(doc).getDiffManager();
		List diffs = manager.getListDiff();
		// The grouped pair counts once, listed by its first member with index 3, so three entries
		// and not four.
		assertEquals(3, diffs.size());
		assertEquals("1", index((Node) diffs.get(0)));
		assertEquals("3", index((Node) diffs.get(1)));
		assertEquals("5", index((Node) diffs.get(2)));
		assertEquals(DiffType.INSERT, manager.getDiffType((Node) diffs.get(0)).getType());
		assertEquals(DiffType.DELETE, manager.getDiffType((Node) diffs.get(1)).getType());
		assertEquals(DiffType.FORMAT, manager.getDiffType((Node) diffs.get(2)).getType());
		Node ins = (Node) diffs.get(0);
		// A text node inside a diff counts as a diff node; the paragraph holding the diff does
		// not.
		assertTrue(manager.isDiffNode(ins.getFirstChild()));
		assertFalse(manager.isDiffNode(ins.getParentNode()));

		// a diff added in front and one removed
		Element added = doc.createElement("del");
		// Set in R so the manager finds it, and placed before every paragraph.
		added.setAttributeNS(R, "rodiff:index", "9");
		added.appendChild(doc.createTextNode("z"));
		body(doc).insertBefore(added, body(doc).getFirstChild());
		ins.getParentNode().removeChild(ins);
		diffs = manager.getListDiff();
		assertEquals(3, diffs.size());
		assertSame(added, diffs.get(0));
		assertEquals("3", index((Node) diffs.get(1)));
		assertEquals("5", index((Node) diffs.get(2)));
	}

	@Test
	public void goesToTheNextAndThePreviousDiff() throws Exception {
		DiffManager manager = open(parse(KINDS[0][0] + KINDS[2][0] + KINDS[4][0])).getDiffManager();
		ArrayList visited = new ArrayList();
		// selectNextDiff returns false once there is no further diff, so the loops stop at the
		// last and then at the first diff.
		while (manager.selectNextDiff(true)) {
			visited.add(index(manager.getLastSelectedDiff()));
		}
		while (manager.selectNextDiff(false)) {
			visited.add(index(manager.getLastSelectedDiff()));
		}
		// Navigation visits the group's members one by one, 3 then 4, unlike getListDiff; the
		// backward pass starts from 6, so 6 is not repeated.
		assertEquals("[1, 3, 4, 6, 4, 3, 1]", visited.toString());
	}

	@Test
	public void findsNoDiffInADocumentThatIsNoDiffDocument() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader("<html><body><p>a</p></body></html>")));
		DiffManager manager = open(doc).getDiffManager();
		assertFalse(manager.selectNextDiff(true));
		assertNull(manager.getLastSelectedDiff());
	}

	@Test
	public void acceptsAndRejectsEachKindAsOneEdit() throws Exception {
		for (int i = 0; i < KINDS.length; i++) {
			// Each kind is tried twice on a fresh parse; 1 + accept picks the expected column of
			// KINDS.
			for (int accept = 0; accept < 2; accept++) {
				Document doc = parse(KINDS[i][0]);
				DiffToolkit toolkit = open(doc);
				final ArrayList edits = new ArrayList();
				// Collects every undoable edit's name, to show one resolution records exactly one
				// edit.
				toolkit.getEditorKit().getUndoableEditManager().addUndoableEditListener(new UndoableEditListener() {
					public void undoableEditHappened(UndoableEditEvent e) {
						edits.add(e.getEdit().getPresentationName());
					}
				});
				DiffManager manager = toolkit.getDiffManager();
				manager.resolveDiff((Element) manager.getListDiff().get(0), 0 == accept, false, null);
				assertEquals(KINDS[i][0], KINDS[i][1 + accept], text(doc));
				assertEquals(0 == accept ? "[Accept]" : "[Reject]", edits.toString());
				// With its last diff resolved the manager's list is null, not empty.
				assertNull(manager.getListDiff());
				// Resolving the last diff also drops the rodiff declaration, so text needs no
				// stripping here.
				assertNull(doc.getDocumentElement().getAttributeNodeNS("http://www.w3.org/2000/xmlns/", "rodiff"));
			}
		}
	}

	@Test
	public void acceptsAndRejectsAll() throws Exception {
		StringBuffer all = new StringBuffer();
		StringBuffer accepted = new StringBuffer();
		StringBuffer rejected = new StringBuffer();
		for (int i = 0; i < KINDS.length; i++) {
			all.append(KINDS[i][0]);
			accepted.append(KINDS[i][1]);
			rejected.append(KINDS[i][2]);
		}
		Document doc = parse(all.toString());
		// Invoked directly with a null event; the text matches only if every kind was resolved.
		new DiffToolkit.AcceptAllDiffAction("", true, open(doc), "Accept All").actionPerformed(null);
		assertEquals(accepted.toString(), text(doc));
		doc = parse(all.toString());
		new DiffToolkit.RejectAllDiffAction("", true, open(doc), "Reject All").actionPerformed(null);
		assertEquals(rejected.toString(), text(doc));
	}

	@Test
	public void resolvesTheDiffsOfTheSelectionTogether() throws Exception {
		Document doc = parse(KINDS[0][0] + KINDS[1][0] + KINDS[4][0]);
		DiffToolkit toolkit = open(doc);
		DiffManager manager = toolkit.getDiffManager();
		// the first two paragraphs selected
		toolkit.getEditorKit().getCaret().select(new BoundaryContainer(new BoundaryPoint(body(doc), 0), new BoundaryPoint(body(doc), 2)));
		ArrayList selected = new ArrayList();
		assertEquals("1", index(manager.getSelectedDiff(selected)));
		// getSelectedDiff returns the first diff in the selection and fills the list with each of
		// them.
		assertEquals(2, selected.size());
		// asked again for the first one only
		assertEquals("1", index(manager.getSelectedDiff(null)));
		// Rejecting with a selection resolves both selected diffs: the insertion is dropped and
		// the deletion restored.
		new DiffToolkit.RejectDiffAction("", true, toolkit, "Reject").actionPerformed(null);
		// A diff remains, so the serializer writes the rodiff declaration on its element; it is
		// removed before comparing.
		assertEquals("<p>a c</p><p>a b c</p>" + KINDS[4][0], text(doc).replace(" xmlns:rodiff=\"" + R + "\"", ""));
		assertEquals(1, manager.getListDiff().size());
	}

	@Test
	public void resolvesAFormatChangeThatJoinedAGroupWithTheGroup() throws Exception {
		Document doc = parse(KINDS[2][0] + KINDS[3][0]);
		DiffManager manager = open(doc).getDiffManager();
		List diffs = manager.getListDiff();
		((Element) diffs.get(1)).setAttributeNS(R, "rodiff:group", "3");
		assertEquals(1, manager.getListDiff().size());
		// Rejecting the leader also rejects the joined attribute change, restoring x and the old
		// class.
		manager.resolveDiff((Element) diffs.get(0), false, false, null);
		assertEquals(KINDS[2][2] + KINDS[3][2], text(doc));
	}

	@Test
	public void switchesTheChangesDisplayMode() throws Exception {
		DiffToolkit toolkit = open(parse(KINDS[0][0]));
		new DiffToolkit.ShowChangesAction("", toolkit, "Show Insertions", DiffToolkit.SHOW_CHANGES_INSERTIONS).actionPerformed(null);
		assertEquals(DiffToolkit.SHOW_CHANGES_INSERTIONS, toolkit.getChangesDisplayMode());
		new DiffToolkit.ShowChangesAction("", toolkit, "Show Changes", DiffToolkit.SHOW_CHANGES_DISABLED).actionPerformed(null);
		assertEquals(DiffToolkit.SHOW_CHANGES_DISABLED, toolkit.getChangesDisplayMode());
	}
}
