/*
 * Stand-in for the XML editor's JXMLComponent, the view of a document. The editor is not in these
 * files; this holds only the members the diff module calls.
 */
package com.dallator.edf;

import com.dallator.util.beans.BooleanProperty;

public class JXMLComponent {

	private final BubbleManager bubbleManager = new BubbleManager();
	private final ViewRoot viewRoot = new ViewRoot();

	public BubbleManager getBubbleManager() {
		return bubbleManager;
	}

	public ViewRoot getViewRoot() {
		return viewRoot;
	}

	public static class BubbleManager {

		public void addBubbleRequirement(BooleanProperty requirement) {
		}

		public void removeBubbleRequirement(BooleanProperty requirement) {
		}
	}

	public static class ViewRoot {

		private boolean autoUpdate = true;

		/**
		 * @return the previous state
		 */
		public boolean setAutoUpdate(boolean autoUpdate) {
			boolean old = this.autoUpdate;
			this.autoUpdate = autoUpdate;
			return old;
		}
	}
}
