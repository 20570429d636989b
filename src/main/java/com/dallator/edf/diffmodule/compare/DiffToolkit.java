package com.dallator.edf.diffmodule.compare;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.BaseToolkit;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.css.AlternateRule;
import com.dallator.util.dom.BoundaryPoint;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class manages the diffing. The DiffManager class is responsible to store the
 * diffs and display them.
 */
public class DiffToolkit extends BaseToolkit {

	/**
	 * Values of the "-ro-id" property that StyleSheetListener uses to pick each group of rules out
	 * of the user agent style sheet.
	 */
	public static final String INSERTION_INLINE = "insertion-inline";
	public static final String INSERTION_BUBBLE = "insertion-bubble";
	public static final String DELETION_INLINE = "deletion-inline";
	public static final String DELETION_BUBBLE = "deletion-bubble";

	/**
	 * Name of the changes display mode property.
	 */
	public static final String CHANGES_DISPLAY_MODE_PROPERTY_NAME = "changesDisplayMode";

	/**
	 * Changes display mode 'Show Changes': Insertions and deletions are inline.
	 */
	public static final int SHOW_CHANGES_DISABLED = 0;

	/**
	 * Changes display mode 'Show Insertions': Deletions become inline, insertions are bubbles.
	 */
	public static final int SHOW_CHANGES_INSERTIONS = 1;

	/**
	 * Changes display mode 'Show Deletions': Insertions become inline, deletions are bubbles.
	 */
	public static final int SHOW_CHANGES_DELETIONS = 2;

	/**
	 * XMLComponent instance that corresponds to this toolkit's XMLEditorKit.
	 */
	JXMLComponent component;

	/**
	 * The manager that stores and displays changes.
	 */
	private final DiffManager diffManager;

	/**
	 * The current changes display mode. Default is 'Show Changes' (insertions and
	 * deletions are inline)
	 */
	private int changesDisplayMode = SHOW_CHANGES_DISABLED;

	/**
	 * Whether the current display mode needs bubbles.
	 */
	private BooleanProperty bubbleRequirement = new BooleanProperty();

	/**
	 * The DefaultUserAgentStylesheet instance. 
	 */
	UserAgentStyleSheet userAgentStyleSheet;

	/**
	 * Listener instance for listening to changes in the DefaultUserAgentStyleSheet.
	 */
	private StyleSheetListener styleSheetListener;

	AlternateRule insertionsInlineRules = new AlternateRule();

	AlternateRule insertionsBubbleRules = new AlternateRule();

	AlternateRule deletionsInlineRules = new AlternateRule();

	AlternateRule deletionsBubbleRules = new AlternateRule();

	/**
	 * Constructs a DiffToolkit instance.
	 * @param kit the editor kit.
	 */
	public DiffToolkit(XMLEditorKit kit) {
		super(kit);
		diffManager = new DiffManager(kit);
		// This must run after diffManager is assigned and before the listener is added. The
		// toolkit then starts bound to the kit's current component, and later "component" changes
		// rebind it.
		updateComponent();
		kit.addPropertyChangeListener("component", new ComponentListener());
	}

	/**
	 * Moves the bubble requirement from the old component's BubbleManager to the new one. This
	 * keeps it registered with at most one component at a time. Nothing happens when the component
	 * is unchanged, and either side may be null.
	 */
	private final void setComponent(JXMLComponent newComponent) {

		if (!SystemToolkit.objectEquals(newComponent, component)) {
			if (component != null) {
				component.getBubbleManager().removeBubbleRequirement(bubbleRequirement);
			}
			this.component = newComponent;
			if (component != null) {
				component.getBubbleManager().addBubbleRequirement(bubbleRequirement);
			}
		}
	}

	final void updateComponent() {
		setComponent(getComponent());
	}

	public final DiffManager getDiffManager() {
		return diffManager;
	}

	/**
	 * @param changesDisplayMode a constant describing the mode (SHOW_CHANGES_DISABLED, SHOW_CHANGES_INSERTIONS
	 * or SHOW_CHANGES_DELETIONS)
	 */
	public void setChangesDisplayMode(int changesDisplayMode) {
		if (changesDisplayMode != this.changesDisplayMode) {
			int oldChangesDisplayMode = this.changesDisplayMode;

			this.changesDisplayMode = changesDisplayMode;

			// turn off "auto update" to be able to remove and apply the new rules
			// at once - preventing a long flickering.
			boolean wasAutoUpdate = false;

			// The catch only prints the error. The finally block restores auto update, and the
			// property change below fires even if applying the rules failed.
			try {
				// setAutoUpdate returns the previous state. Auto update is turned back on only if
				// it was on before, so an outer caller that had it off keeps it off.
				wasAutoUpdate = getEditorKit().getComponent().getViewRoot().setAutoUpdate(false);

				// Each mode enables exactly one rule set per change kind. Only the kind named by
				// the mode switches to bubbles, so in SHOW_CHANGES_DISABLED both kinds stay
				// inline.
				insertionsInlineRules.setEnabled(changesDisplayMode != SHOW_CHANGES_INSERTIONS);
				insertionsBubbleRules.setEnabled(changesDisplayMode == SHOW_CHANGES_INSERTIONS);
				deletionsInlineRules.setEnabled(changesDisplayMode != SHOW_CHANGES_DELETIONS);
				deletionsBubbleRules.setEnabled(changesDisplayMode == SHOW_CHANGES_DELETIONS);

				// Bubbles are required in every mode except SHOW_CHANGES_DISABLED. The
				// BubbleManager of the current component holds this property (see setComponent).
				bubbleRequirement.setBooleanValue(changesDisplayMode != SHOW_CHANGES_DISABLED);
			} catch (Throwable ex) {
				ex.printStackTrace();
			} finally {
				if (wasAutoUpdate) {
					getEditorKit().getComponent().getViewRoot().setAutoUpdate(true);
				}
			}

			firePropertyChange(CHANGES_DISPLAY_MODE_PROPERTY_NAME, oldChangesDisplayMode, this.changesDisplayMode);
		}
	}

	public int getChangesDisplayMode() {
		return changesDisplayMode;
	}

	/**
	 * Sets the DefaultUserAgentStylesheet
	 * @param userAgentStyleSheet
	 */
	public void setUserAgentStyleSheet(UserAgentStyleSheet userAgentStyleSheet) {
		// The old listener is detached before the new one is attached, so at most one style sheet
		// notifies this toolkit. Passing null only detaches.
		if (!SystemToolkit.objectEquals(userAgentStyleSheet, this.userAgentStyleSheet)) {
			UserAgentStyleSheet oldUserAgentStyleSheet = this.userAgentStyleSheet;
			this.userAgentStyleSheet = userAgentStyleSheet;
			if (oldUserAgentStyleSheet != null) {
				oldUserAgentStyleSheet.removePropertyChangeListener("styleSheet", styleSheetListener);
				styleSheetListener = null;
			}
			if (userAgentStyleSheet != null) {
				styleSheetListener = new StyleSheetListener();
				userAgentStyleSheet.addPropertyChangeListener("styleSheet", styleSheetListener);
			}
		}
	}

	/**
	 * Gets the DefaultUserAgentStyleSheet.
	 * @return The DefaultUserAgentStyleSheet.
	 */
	public UserAgentStyleSheet getUserAgentStyleSheet() {
		return userAgentStyleSheet;
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// Listener Classes Group
	//

	/**
	 * Listener for listening to XMLComponent property changes.
	 */
	final class ComponentListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			updateComponent();
		}
	}

	/**
	 * Listener for listening to changes of DefaultUserAgentStylesheet.
	 */
	final class StyleSheetListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			CSSStyleSheetImpl oldValue = (CSSStyleSheetImpl) event.getOldValue();
			CSSStyleSheetImpl newValue = (CSSStyleSheetImpl) event.getNewValue();

			// The old sheet's selections are released first, then the rules are selected from the
			// new sheet. This way the rule sets never refer to a style sheet that has been
			// replaced.
			if (oldValue != null) {
				insertionsBubbleRules.unselect();
				insertionsInlineRules.unselect();
				deletionsBubbleRules.unselect();
				deletionsInlineRules.unselect();
			}

			if (newValue != null) {
				// Each set is selected by its "-ro-id" value. The enabled state set by
				// setChangesDisplayMode is not touched here.
				insertionsInlineRules.select(newValue, "-ro-id", INSERTION_INLINE);
				insertionsBubbleRules.select(newValue, "-ro-id", INSERTION_BUBBLE);
				deletionsInlineRules.select(newValue, "-ro-id", DELETION_INLINE);
				deletionsBubbleRules.select(newValue, "-ro-id", DELETION_BUBBLE);
			}
		}
	}

	/**
	 * Base class for changes-display-mode-switching actions.
	 */
	public static class ShowChangesAction extends IntegerPropertyAction {

		private DiffToolkit diffToolkit;

		public ShowChangesAction(String name, DiffToolkit diffToolkit, String shortDescription, int value) {
			// The action is bound to CHANGES_DISPLAY_MODE_PROPERTY_NAME on the object returned by
			// getPropertyObject, with SHOW_CHANGES_DISABLED as the default. The value this action
			// sets is the constant passed in.
			super(name, true, diffToolkit.getEditorKit(), shortDescription, 3, CHANGES_DISPLAY_MODE_PROPERTY_NAME, SHOW_CHANGES_DISABLED);
			this.diffToolkit = diffToolkit;
			setNewValueConstant(value);
		}

		///////////////////////////////////////////////////////////////////////
		public Object getPropertyObject() {
			return diffToolkit;
		}

	}

	/**
	 * Base class for DiffAction.
	 */
	public static class DiffAction extends DefaultXMLAction {

		private DiffCaretListener caretListener;
		private DiffToolkit diffToolkit;

		protected DiffAction(String name, boolean enabled, DiffToolkit toolkit, String shortDescription) {
			super(name, enabled, toolkit.getEditorKit(), shortDescription, 39);

			this.diffToolkit = toolkit;
		}

		/**
		 * Helper-method to access diff-manager.
		 */
		public DiffManager getDiffManager() {
			DiffManager diffManager = diffToolkit.getDiffManager();
			// Returns null when the document is not a diff document. Every action treats null as
			// "nothing to do", so callers must check for it.
			return diffManager != null && diffManager.isDiffDocument() ? diffManager : null;
		}

		/**
		 * If there are diffs in the document, this action is activated.
		 */
		protected boolean getEnabledState() {
			return super.getEnabledState() && getDiffManager() != null;
		}

		void updateState() {
			setEnabled(getEnabledState());
		}

		protected void init() {
			super.init();

			// The caret listener is added at most once, and only when a caret exists. Enablement
			// is then recomputed on each caret move.
			if (caretListener == null) {
				Caret caret = getCaret();
				if (caret != null) {
					caretListener = new DiffCaretListener();
					caret.addCaretListener(true, caretListener);
				}
			}
		}

		protected void release() {
			if (caretListener != null) {
				Caret caret = getCaret();
				if (caret != null) {
					// The listener is cleared only after it has actually been removed from a
					// caret. If there is no caret, it is kept so a later release can still remove
					// it.
					caret.removeCaretListener(false, caretListener);
					caretListener = null;
				}
			}
			super.release();
		}

		final class DiffCaretListener implements CaretListener {

			public void caretUpdate(CaretEvent e) {
				updateState();
			}
		}
	}

	/**
	 * Base class for accept/reject single Diff Action
	 */
	private static class ResolveDiffAction extends DiffAction {

		private final boolean isAccept;
		private final boolean findNext;
		private boolean multipleDiffNode;

		ResolveDiffAction(String name, boolean enabled, DiffToolkit toolkit, String shortDescription,
				boolean isAccept, boolean findNext) {

			super(name, enabled, toolkit, shortDescription);

			this.isAccept = isAccept;
			this.findNext = findNext;
		}

		protected void actionPerformedImpl(ActionEvent e) {

			Node diffNode = getDiffNode();

			if (diffNode != null) {
				DiffManager diffManager = getDiffManager();

				if (multipleDiffNode) {
					ArrayList nodes = new ArrayList();
					diffManager.getSelectedDiff(nodes);
					diffManager.resolveDiff(nodes, isAccept, findNext, getShortDescription());
				} else {
					diffManager.resolveDiff((Element) diffNode, isAccept, findNext, getShortDescription());
				}
			}
		}

		/**
		 * Gets the diff node the caret is part of or contained in.
		 */
		private Node getDiffNode() {

			// getDiffNode sets multipleDiffNode as a side effect. actionPerformedImpl relies on
			// calling it first, so the flag matches the node it acts on.
			multipleDiffNode = false;
			Node result = null;

			Caret caret = getCaret();
			if (caret != null) {
				DiffManager diffManager = getDiffManager();
				if (diffManager != null) {
					// A diff selected earlier through the manager takes precedence over the caret.
					// It is then mapped to its diff node below.
					result = diffManager.getLastSelectedDiff();
					if (result == null) {
						//try to get diffnode from position
						boolean cantFindSingle = false;
						// A selection that contains diffs resolves all of them together.
						// Otherwise, or with no selection, the diff around the caret's dot
						// container is used.
						if (caret.hasSelection()) {
							result = diffManager.getSelectedDiff(null);
							if (result != null) {
								// the selection contains diffs, they are resolved together
								multipleDiffNode = true;
								cantFindSingle = true;
							}
						}

						if (!cantFindSingle) {
							BoundaryPoint dot = caret.getDot();
							if (dot != null) {
								Node start = dot.getContainer();
								if (start != null) {
									result = diffManager.getDiffNode(start);
								}
							}
						}
					} else {
						result = diffManager.getDiffNode(result);
					}
				}
			}

			return result;
		}

		/**
		 * Enabled, iff caret is part of or contained in a diff node
		 */
		protected boolean getEnabledState() {
			// This calls getDiffNode again on every caret update, which also resets
			// multipleDiffNode.
			return super.getEnabledState() && getDiffNode() != null;
		}
	}

	/**
	 * DiffAction accepting one diff.
	 */
	public static class AcceptDiffAction extends ResolveDiffAction {

		public AcceptDiffAction(String name, boolean enabled, DiffToolkit toolkit, String shortDescription) {
			super(name, enabled, toolkit, shortDescription, true, false);
		}
	}

	/**
	 * DiffAction accepting one diff and finding the next one.
	 */
	public static class AcceptDiffFindNextAction extends ResolveDiffAction {

		public AcceptDiffFindNextAction(String name, boolean enabled, DiffToolkit toolkit, String shortDescription) {
			super(name, enabled, toolkit, shortDescription, true, true);
		}
	}

	/**
	 * DiffAction rejecting one diff.
	 */
	public static class RejectDiffAction extends ResolveDiffAction {

		public RejectDiffAction(String name, boolean enabled, DiffToolkit toolkit, String shortDescription) {
			super(name, enabled, toolkit, shortDescription, false, false);
		}
	}

	/**
	 * DiffAction rejecting one diff and finding the next one.
	 */
	public static class RejectDiffFindNextAction extends ResolveDiffAction {

		public RejectDiffFindNextAction(String name, boolean enabled, DiffToolkit toolkit, String shortDescription) {
			super(name, enabled, toolkit, shortDescription, false, true);
		}
	}

	/**
	 * Base class for moving to the next or previous diff.
	 */
	private static class MoveDiffAction extends DiffAction {

		private final boolean forward;

		public MoveDiffAction(String name, boolean enabled, DiffToolkit diffToolkit, String shortDescription, boolean forward) {
			super(name, enabled, diffToolkit, shortDescription);
			this.forward = forward;
		}

		/**
		 * This overrides actionPerformed directly, unlike ResolveDiffAction, which overrides
		 * actionPerformedImpl. It does nothing outside a diff document.
		 */
		public void actionPerformed(ActionEvent e) {
			DiffManager diffManager = getDiffManager();
			if (diffManager != null) {
				diffManager.selectNextDiff(forward);
			}
		}
	}

	/**
	 * Selects Next Diff Action
	 */
	public static class GotoNextDiffAction extends MoveDiffAction {

		public GotoNextDiffAction(String name, boolean enabled, DiffToolkit toolkit, String shortDescription) {
			super(name, enabled, toolkit, shortDescription, true);
		}

	}

	/**
	 * Selects Prev Diff Action
	 */
	public static class GotoPrevDiffAction extends MoveDiffAction {

		public GotoPrevDiffAction(String name, boolean enabled, DiffToolkit toolkit, String shortDescription) {
			super(name, enabled, toolkit, shortDescription, false);
		}

	}

	/**
	 * Accepts All Diffs Action
	 */
	public static class AcceptAllDiffAction extends DiffAction {

		public AcceptAllDiffAction(String name, boolean enabled, DiffToolkit toolkit, String shortDescription) {
			super(name, enabled, toolkit, shortDescription);

		}

		/**
		 * Resolves every diff at once. The short description is passed as the name of the
		 * operation.
		 */
		public void actionPerformed(ActionEvent e) {
			DiffManager diffManager = getDiffManager();
			if (diffManager != null) {
				diffManager.resolveAllDiff(true, getShortDescription());
			}
		}
	}

	/**
	 * Rejects All Diffs Action
	 */
	public static class RejectAllDiffAction extends DiffAction {

		public RejectAllDiffAction(String name, boolean enabled, DiffToolkit toolkit, String shortDescription) {
			super(name, enabled, toolkit, shortDescription);

		}

		public void actionPerformed(ActionEvent e) {
			DiffManager diffManager = getDiffManager();
			if (diffManager != null) {
				diffManager.resolveAllDiff(false, getShortDescription());
			}
		}
	}
}
