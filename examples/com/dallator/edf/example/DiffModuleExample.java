package com.dallator.edf.example;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.diffmodule.compare.DiffManager;
import com.dallator.edf.diffmodule.compare.DiffToolkit;
import com.dallator.edf.diffmodule.compare.DiffType;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Plays the editor's part for the diff module: opens a diff document, installs the DiffToolkit,
 * lists the diffs, goes through them with next and previous, then from the first diff on runs
 * the actions the arguments name and prints the document.
 *
 * Arguments: the diff document, then either accept-all or reject-all, or a list of accept, reject
 * and next (each acts on the diff selected and goes on to the next one).
 */
public class DiffModuleExample {

	public static void main(String[] args) throws Exception {
		if (0 == args.length) {
			System.err.println("usage: DiffModuleExample <diff document> [accept-all | reject-all | accept|reject|next ...]");
			System.exit(2);
		}
		XMLSource source = new XMLSource();
		// The file is read as UTF-8, whatever encoding its XML declaration names.
		source.setDocument(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
		XMLProcessor processor = new XMLProcessor();
		HashMap features = new HashMap();
		// This asks the parser not to load the external DTD, so the document opens without the DTD
		// at hand.
		features.put("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
		processor.setFeatures(features);
		Document doc = processor.process(source).getDocument();

		XMLEditorKit kit = new XMLEditorKit(doc);
		DiffToolkit toolkit = new DiffToolkit(kit);
		kit.firePropertyChange("document", null, doc);
		DiffManager manager = toolkit.getDiffManager();

		// null when the document is no diff document or has no diffs; the actions then do nothing
		List diffs = manager.getListDiff();
		if (null == diffs) {
			System.out.println("no diffs");
		} else {
			System.out.println(diffs.size() + " diffs:");
			for (Iterator it = diffs.iterator(); it.hasNext(); ) {
				System.out.println("  " + describe(manager, (Node) it.next()));
			}
			// This walks forward until selectNextDiff returns false, then back again. The actions
			// below therefore start with the first diff selected.
			while (manager.selectNextDiff(true)) {
				System.out.println("next:     " + describe(manager, manager.getLastSelectedDiff()));
			}
			while (manager.selectNextDiff(false)) {
				System.out.println("previous: " + describe(manager, manager.getLastSelectedDiff()));
			}
		}

		for (int i = 1; i < args.length; i++) {
			Action action;
			if ("accept-all".equals(args[i])) {
				action = new DiffToolkit.AcceptAllDiffAction("accept-all", true, toolkit, "Accept All");
			} else if ("reject-all".equals(args[i])) {
				action = new DiffToolkit.RejectAllDiffAction("reject-all", true, toolkit, "Reject All");
			} else if ("accept".equals(args[i])) {
				action = new DiffToolkit.AcceptDiffFindNextAction("accept", true, toolkit, "Accept");
			} else if ("reject".equals(args[i])) {
				action = new DiffToolkit.RejectDiffFindNextAction("reject", true, toolkit, "Reject");
			} else if ("next".equals(args[i])) {
				action = new DiffToolkit.GotoNextDiffAction("next", true, toolkit, "Next");
			} else {
				throw new IllegalArgumentException(args[i]);
			}
			// The selected diff is described before the action runs, because accept and reject
			// select the next diff. The -all actions name no single diff.
			String diff = args[i].endsWith("-all") || null == diffs ? "" : " " + describe(manager, manager.getLastSelectedDiff());
			// The actions are run with no event.
			action.actionPerformed(null);
			System.out.println(args[i] + diff);
		}
		// The list is read again, because the actions have changed it.
		diffs = manager.getListDiff();
		System.out.println((null == diffs ? 0 : diffs.size()) + " diffs left:");
		System.out.println(new XMLSerializer().serialize(doc));
	}

	private static String describe(DiffManager manager, Node node) {
		if (null == node) {
			return "none";
		}
		// Every diff node is taken to be an element.
		Element diff = (Element) node;
		DiffType type = manager.getDiffType(diff);
		// getType must return 0, 1 or 2; any other value falls outside the array.
		String kind = null == type ? "?" : new String[] { "insert", "delete", "format" }[type.getType()];
		// getAttributeNS gives an empty string, not null, when the attribute is missing.
		String group = diff.getAttributeNS("http://www.dallator.com/ns/diff/rodiff", "group");
		return "#" + diff.getAttributeNS("http://www.dallator.com/ns/diff/rodiff", "index") + " " + kind + " <" + diff.getNodeName() + ">"
				+ (0 < group.length() ? " group " + group : "") + " \"" + diff.getTextContent() + "\"";
	}
}
