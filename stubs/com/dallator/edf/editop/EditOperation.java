/*
 * Stand-in for the XML editor's EditOperation, the base of its document changes. The editor is not
 * in these files; this holds only the members the diff module calls.
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.ranges.Range;

/**
 * A change of the document. perform() runs performEditOperation() inside an undoable edit of its
 * own, unless the undo types are set to 0. The boundary containers of the list (the caret's
 * selection) follow the changes.
 */
public abstract class EditOperation {

	private final XMLEditorKit editorKit;
	private int startUndoType = 1;
	private int endUndoType = 1;
	private boolean ignoreReadOnly;
	private List boundaryContainerList;

	public EditOperation(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
	}

	public XMLEditorKit getEditorKit() {
		return editorKit;
	}

	public void setStartUndoType(int startUndoType) {
		this.startUndoType = startUndoType;
	}

	public void setEndUndoType(int endUndoType) {
		this.endUndoType = endUndoType;
	}

	public void setIgnoreReadOnly(boolean ignoreReadOnly) {
		this.ignoreReadOnly = ignoreReadOnly;
	}

	public boolean getIgnoreReadOnly() {
		return ignoreReadOnly;
	}

	public void setBoundaryContainerList(List boundaryContainerList) {
		this.boundaryContainerList = boundaryContainerList;
	}

	public List getBoundaryContainerList() {
		return boundaryContainerList;
	}

	public void perform() {
		if (0 != startUndoType) {
			editorKit.getUndoableEditManager().endUndoableEdit();
		}
		performEditOperation();
		if (0 != endUndoType) {
			editorKit.getUndoableEditManager().endUndoableEdit();
		}
	}

	public abstract void performEditOperation();

	/**
	 * Returns ranges of the JDK's DOM with the boundaries of the list, which follow the changes
	 * made until {@link #followChanges(Range[])} copies them back.
	 */
	protected Range[] trackChanges() {
		Range[] tracked = new Range[null == boundaryContainerList ? 0 : boundaryContainerList.size()];
		for (int i = 0; i < tracked.length; i++) {
			BoundaryContainer bc = (BoundaryContainer) boundaryContainerList.get(i);
			if (null != bc.getStartContainer() && null != bc.getEndContainer()) {
				try {
					tracked[i] = BoundaryContainer.createDOMRange(bc);
				} catch (DOMException x) {
					// out of date, left as it is
				}
			}
		}
		return tracked;
	}

	protected void followChanges(Range[] tracked) {
		for (int i = 0; i < tracked.length; i++) {
			if (null != tracked[i]) {
				BoundaryContainer bc = (BoundaryContainer) boundaryContainerList.get(i);
				bc.setStart(tracked[i].getStartContainer(), tracked[i].getStartOffset());
				bc.setEnd(tracked[i].getEndContainer(), tracked[i].getEndOffset());
				tracked[i].detach();
			}
		}
	}
}
