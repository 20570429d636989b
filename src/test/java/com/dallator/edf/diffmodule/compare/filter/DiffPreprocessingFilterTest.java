/*
 * Runs the diff preprocessing filters on parsed bodies and compares the serialized results,
 * checking how diff indexes and groups are renumbered and how tables and applets with changes
 * inside become a deleted and an inserted whole. text removes the rodiff declaration the
 * serializer writes onto elements with rodiff attributes, keeping expected strings short.
 */
package com.dallator.edf.diffmodule.compare.filter;

import static org.junit.Assert.assertEquals;

import com.dallator.xml.sourceloader.XMLSerializer;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DiffPreprocessingFilterTest {

	static Document parse(String body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(
				"<html xmlns:rodiff=\"http://www.dallator.com/ns/diff/rodiff\"><body>" + body + "</body></html>")));
	}

	static String text(Document doc) {
		Node body = doc.getElementsByTagName("body").item(0);
		StringBuffer text = new StringBuffer();
		for (Node n = body.getFirstChild(); null != n; n = n.getNextSibling()) {
			text.append(new XMLSerializer().serialize(n));
		}
		return text.toString().replace(" xmlns:rodiff=\"http://www.dallator.com/ns/diff/rodiff\"", "");
	}

	/** Runs the filters in the order DiffManager runs them after the DiffEngine. */
	static String postProcess(String body, int base) throws Exception {
		Document doc = parse(body);
		DiffPreprocessingFilter[] filters = {
			new DiffIndexValidationPreProcessingFilter(1),
			new TableDiffPreprocessingFilter(),
			new AppletDiffPreprocessingFilter(null),
			new DiffIndexValidationPreProcessingFilter(new ArrayList(), new int[] { base }, 2L) };
		for (int i = 0; i < filters.length; i++) {
			// Each filter changes the same document in turn and also receives the body text.
			filters[i].process(doc, body);
		}
		return text(doc);
	}

	@Test
	public void givesUniqueIndexesAndKeepsGroupsOnTheirLeader() throws Exception {
		String body = "<ins>a</ins><del rodiff:group=\"5\" rodiff:index=\"5\">b</del><ins rodiff:group=\"5\" rodiff:index=\"5\">c</ins>"
				+ "<p rodiff:container=\"true\">d</p><p rodiff:group=\"9\" rodiff:insert=\"true\">e</p><p rodiff:group=\"9\" rodiff:delete=\"true\">f</p>";
		Document doc = parse(body);
		// Traced: the highest index present is 5, so the unindexed ins gets 6, the del keeps 5,
		// the duplicate 5 on the second ins becomes 7, and the unindexed group 9 gets 8 and 9 in
		// document order; each group takes its first member's index, and the container paragraph
		// is left alone.
		new DiffIndexValidationPreProcessingFilter(1).process(doc, body);
		assertEquals("<ins rodiff:index=\"6\">a</ins><del rodiff:group=\"5\" rodiff:index=\"5\">b</del><ins rodiff:group=\"5\" rodiff:index=\"7\">c</ins>"
				+ "<p rodiff:container=\"true\">d</p><p rodiff:group=\"8\" rodiff:index=\"8\" rodiff:insert=\"true\">e</p>"
				+ "<p rodiff:delete=\"true\" rodiff:group=\"8\" rodiff:index=\"9\">f</p>", text(doc));
		// With the full chain and base 20, every diff is renumbered from 20 in document order,
		// groups again taking their leader's index.
		assertEquals("<ins rodiff:index=\"20\">a</ins><del rodiff:group=\"21\" rodiff:index=\"21\">b</del><ins rodiff:group=\"21\" rodiff:index=\"22\">c</ins>"
				+ "<p rodiff:container=\"true\">d</p><p rodiff:group=\"23\" rodiff:index=\"23\" rodiff:insert=\"true\">e</p>"
				+ "<p rodiff:delete=\"true\" rodiff:group=\"23\" rodiff:index=\"24\">f</p>", postProcess(body, 20));
	}

	@Test
	public void replacesTablesWithChangedSpansAndAppletsWithDiffs() throws Exception {
		// The first table has a cell with changed attributes and a deleted cell, so it becomes a
		// deleted old table, rebuilt without colspan and with y, plus an inserted new one in one
		// group; the table with only an insertion in its text stays, its ins indexed. An applet
		// whose parameter changed likewise becomes an old and a new applet, while an unchanged
		// applet keeps its comment.
		assertEquals("<table rodiff:delete=\"true\" rodiff:group=\"0\" rodiff:index=\"0\"><tr><td>x</td><td>y</td></tr></table>"
				+ "<table rodiff:group=\"0\" rodiff:index=\"1\" rodiff:insert=\"true\"><tr><td colspan=\"2\">x</td></tr></table>"
				+ "<table><tr><td>a<ins rodiff:index=\"2\">b</ins></td></tr></table>"
				+ "<applet code=\"A\" rodiff:delete=\"true\" rodiff:group=\"3\" rodiff:index=\"3\"><param value=\"1\"/></applet>"
				+ "<applet code=\"A\" rodiff:group=\"3\" rodiff:index=\"4\" rodiff:insert=\"true\"><param value=\"2\"/></applet>"
				+ "<applet code=\"B\"><!--unchanged note--></applet>",
				postProcess("<table><tr><td colspan=\"2\" rodiff:new-attributes='colspan=\"2\"'>x</td><td rodiff:delete=\"true\">y</td></tr></table>"
						+ "<table><tr><td>a<ins>b</ins></td></tr></table>"
						+ "<applet code=\"A\"><param value=\"2\" rodiff:new-attributes='value=\"2\"' rodiff:old-attributes='value=\"1\"'/></applet>"
						+ "<applet code=\"B\"><!--unchanged note--></applet>", 0));
	}
}
