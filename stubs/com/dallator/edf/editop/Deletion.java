/*
 * Stand-in for the XML editor's Deletion. The editor is not in these files; this holds only the
 * members the diff module calls.
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.ranges.Range;

/**
 * Deletes the contents of a range.
 */
public class Deletion extends EditOperation {

	private BoundaryContainer range;

	public Deletion(XMLEditorKit editorKit) {
		super(editorKit);
	}

	public void setRange(BoundaryContainer range) {
		this.range = range;
	}

	public void performEditOperation() {
		Range[] tracked = trackChanges();
		range.deleteContents();
		followChanges(tracked);
	}
}
