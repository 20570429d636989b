/*
 * Stand-in for the XML editor's Caret. The editor is not in these files; this holds only the
 * members the diff module calls.
 */
package com.dallator.edf.caret;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;

/**
 * The caret of a document: its dot and its selection. A selection holds only ranges that are not
 * collapsed; the dot is the end of the last range selected.
 */
public class Caret {

	private BoundaryContainer[] selection = new BoundaryContainer[0];
	private BoundaryPoint dot;
	private final ArrayList listeners = new ArrayList();

	public BoundaryPoint getDot() {
		return dot;
	}

	public boolean hasSelection() {
		return 0 < selection.length;
	}

	/**
	 * @return the selected ranges, empty when nothing is selected
	 */
	public BoundaryContainer[] getSelectionList() {
		return selection.clone();
	}

	/**
	 * @return the last selected range, or the dot as a collapsed range; never null
	 */
	public BoundaryContainer getSelection() {
		if (hasSelection()) {
			return selection[selection.length - 1];
		}
		return null == dot ? new BoundaryContainer() : new BoundaryContainer(dot, dot);
	}

	public void select(BoundaryContainer range) {
		select(new BoundaryContainer[] { range });
	}

	public void select(BoundaryContainer[] ranges) {
		ArrayList selected = new ArrayList();
		for (int i = 0; i < ranges.length; i++) {
			if (!ranges[i].getCollapsed()) {
				selected.add(ranges[i]);
			}
		}
		selection = (BoundaryContainer[]) selected.toArray(new BoundaryContainer[selected.size()]);
		if (0 < ranges.length) {
			BoundaryContainer last = ranges[ranges.length - 1];
			dot = new BoundaryPoint(last.getEndContainer(), last.getEndOffset());
		}
		CaretEvent e = new CaretEvent(this);
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++) {
			((CaretListener) all[i]).caretUpdate(e);
		}
	}

	public void addCaretListener(boolean weak, CaretListener listener) {
		listeners.add(listener);
	}

	public void removeCaretListener(boolean weak, CaretListener listener) {
		listeners.remove(listener);
	}
}
