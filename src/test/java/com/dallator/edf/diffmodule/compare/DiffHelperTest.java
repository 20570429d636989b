/*
 * Checks DiffHelper.integrateAll on small rodiff bodies, using DiffManagerTest's helpers to parse
 * and print them. Accepting keeps insertions and new attributes and turns insert comments into
 * unchanged ones. Rejecting restores deletions and old attributes and unwraps new containers. A
 * range array receives the lowest and highest change index.
 */
package com.dallator.edf.diffmodule.compare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

public class DiffHelperTest {

	@Test
	public void integratesAllDiffsAndTellsTheirIndexRange() throws Exception {
		String body = "<p>a <ins rodiff:index=\"4\">b </ins><del rodiff:index=\"2\">c </del><!--insert7 x--></p>"
				+ "<p class=\"n\" rodiff:index=\"3\" rodiff:new-attributes='class=\"n\"' rodiff:old-attributes='class=\"o\"'>"
				+ "<b rodiff:index=\"5\" rodiff:new-container=\"true\">d</b></p>";
		Document doc = DiffManagerTest.parse(body);
		// Starting from -1, -1, the indexes 4, 2, 7 (the comment's number), 3 and 5 give 2 and 7.
		long[] range = new long[] { -1, -1 };
		DiffHelper.integrateAll(doc.getDocumentElement(), true, range);
		assertEquals("<p>a b <!--unchanged7 x--></p><p class=\"n\"><b>d</b></p>", DiffManagerTest.text(doc));
		assertArrayEquals(new long[] { 2, 7 }, range);

		doc = DiffManagerTest.parse(body);
		DiffHelper.integrateAll(doc.getDocumentElement(), false, null);
		assertEquals("<p>a c </p><p class=\"o\">d</p>", DiffManagerTest.text(doc));
	}

	@Test
	public void integratesAMarkedCommentWithNoSpaceAfterItsNumber() throws Exception {
		Document doc = DiffManagerTest.parse("<p>a<!--insert7--><!--delete9--></p>");
		long[] range = new long[] { -1, -1 };
		DiffHelper.integrateAll(doc.getDocumentElement(), true, range);
		assertEquals("<p>a<!--unchanged7--></p>", DiffManagerTest.text(doc));
	}
}
