/*
 * Stand-in for the XML editor's RangeExtraction. The editor is not in these files; this holds only
 * the members the diff module calls.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.ranges.Range;

/**
 * Moves the contents of a range into a fragment.
 */
public class RangeExtraction extends EditOperation {

	private BoundaryContainer range;
	private DocumentFragment extraction;

	public RangeExtraction(XMLEditorKit editorKit) {
		super(editorKit);
	}

	public void setRange(BoundaryContainer range) {
		this.range = range;
	}

	public DocumentFragment getExtraction() {
		return extraction;
	}

	public void performEditOperation() {
		Range[] tracked = trackChanges();
		extraction = range.extractContents();
		followChanges(tracked);
	}
}
