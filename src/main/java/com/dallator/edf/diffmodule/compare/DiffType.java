package com.dallator.edf.diffmodule.compare;

import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents the DiffType (e.g. delete, format, insert)
 */
public abstract class DiffType {

	public final static int INSERT = 0;
	public final static int DELETE = 1;
	public final static int FORMAT = 2;

	/**
	 * -1 marks each of these cached values as not yet set.
	 */
	long offsetValidation = -1;
	int offset = -1;
	
	int length = -1;
	String content = null;
	
	long diffIndex = -1;
	long lengthValidation = -1;
	/**
	 * The element is held weakly, so this diff does not keep a removed element in memory.
	 */
	WeakReference reffNode;
	
	/**
	 * The DiffGroup instance associated with this instance.
	 */
	DiffManager.DiffGroup groupMembers;

	/**
	 * Creates a new DiffType concrete type.
	 */
	static DiffType createDiffType(int whichType, Element rNode) {
		// Returns null for any type constant other than INSERT, DELETE or FORMAT.
		DiffType diff = null;

		if (whichType == INSERT) {
			diff = new DiffInsertType();
		} else if (whichType == DELETE) {
			diff = new DiffDeleteType();
		} else if (whichType == FORMAT) {
			diff = new DiffFormatType();
		}

        if (diff != null) {
			diff.setNode(rNode);
		}

		return diff;
	}

	/**
	 * Gets the type constant of this instance.
	 * @return INSERT, DELETE or FORMAT.
	 */
	public abstract int getType();

	/**
	 * Returns this instance if the given element is or contains the parent of its node
	 * and its node has a diff index, otherwise the leader of its group.
	 * 
	 * @param node The Element instance.
	 * @return The leading DiffType instance, or null.
	 */
	DiffType validateGroupLeader(Element node) {

		DiffType leader = null;

		Node rNode = getNode();
		// getNode may return null once the element has been collected. In that case this line
		// throws, so callers must make sure the node is still alive.
		Node diffPoint = rNode.getParentNode();

		// This instance leads only if the given element is or contains its node's parent and the
		// node has a non-negative diff index. Otherwise the group's leader is used, or null if there
		// is no group.
		if (null != diffPoint &&
				DiffHelper.isdescendantOf(node, diffPoint, true) &&
				0 <= DiffHelper.getDiffIndex(rNode, this)) {
			leader = this;
		} else {
			if (null != groupMembers) {
				leader = groupMembers.getLeader(null);
			}
		}

		return leader;
	}

	/**
	 * Gets Element instance.
	 * @return The Element instance.
	 */
	Element getNode() {
		if (null != reffNode) {
			Element rNode = (Element) reffNode.get();
			if (null != rNode) {
				return rNode;
			}
			// Drops the cleared reference, so later calls skip the lookup.
			reffNode = null;
		}
		return null;
	}

	/**
	 * Sets the Element instance, held weakly.
	 * @param node The Element instance.
	 */
	void setNode(Element node) {
		if (null == node) {
			reffNode = null;
		} else if (node != getNode()) {
			reffNode = new WeakReference(node);
		}
	}

	
	/**
	 * Retrieves a member from group.
	 * @param node The Element instance.
	 * @return The member DiffType.
	 */
	Object getGroupMember(Element node) {

		DiffType member = null;
		if (null != groupMembers && !groupMembers.isEmpty()) {
			member = (DiffType) groupMembers.get(node);
		}
		return member;
	}

	/**
	 * Adds a member to group.
	 * @param node The Element instance.
	 * @param member the DiffType instance.
	 * @return The member previously stored for the element.
	 */
	Object addGroupMember(Element node, DiffType member) {
		if (null == groupMembers) {
			// Factory is expected to assign groupMembers for this instance. Otherwise the put
			// below would fail with a null reference.
			DiffManager.DiffGroup.Factory(this);
		}
		return groupMembers.put(node, member);
	}

	/**
	 * Removes a member from group.
	 * @param node The Element instance.
	 * @return The group this instance belonged to.
	 */
	DiffManager.DiffGroup removeFromGroup(Node node) {

		DiffManager.DiffGroup group = groupMembers;
		if (null != groupMembers) {
			// Removal is tried by key first, using the given node or this diff's own element. If
			// that removes nothing, the values are searched for this instance. A concurrent change
			// during that search is ignored.
			if (null == node && null == (node = getNode()) || null == groupMembers.remove(node)) {
				if (!groupMembers.isEmpty()) {
					Iterator i = groupMembers.values().iterator();
					// The group is detached before the search. The detached group is still
					// returned, so the caller can see where this diff was.
					groupMembers = null;
					try {
						while (i.hasNext()) {
							if (this == i.next()) {
								i.remove();
								break;
							}
						}
					} catch (ConcurrentModificationException cme) {
					}
				}
			}
		}
		return group;
	}

	/**
	 * Checks if this Diff is removed from its parent.
	 * @param diffManager The DiffManager instance that calls.
	 * @return true if removed, otherwise false.
	 */
	boolean isRemoved(DiffManager diffManager) {

		boolean isRemoved = false;
		Element rNode = getNode();
		if (rNode == null) {
			isRemoved = true;
		} else {
			// An element without a parent counts as removed. It is then handed back to the manager
			// as a new node.
			if (null == rNode.getParentNode()) {
				isRemoved = true;
				diffManager.processNewNode(rNode);
			}
		}
		return isRemoved;
	}

	/**
	 * Diff type of an insertion.
	 */
	static class DiffInsertType extends DiffType {

		public int getType() {
			return INSERT;
		}
	}

	/**
	 * Diff type of a deletion.
	 */
	static class DiffDeleteType extends DiffType {

		public int getType() {
			return DELETE;
		}
	}

	/**
	 * Diff type of a format change.
	 */
	static class DiffFormatType extends DiffType {

		public int getType() {
			return FORMAT;
		}
	}
}
