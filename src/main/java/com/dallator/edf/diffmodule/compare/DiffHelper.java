/*
 * Applies or reverts the edits recorded in a diff-annotated DOM tree, and provides the traversal
 * and attribute utilities this needs. Changes are marked in three ways: comments, CDATA sections
 * and processing instructions whose text starts with an insert, delete or unchanged marker; ins
 * and del wrapper elements; and attributes in the diff namespace. integrate settles the marker
 * nodes and integrateAll settles elements, recursing through children from last to first so that
 * removals and unwrapping never shift a child still to be visited; both can record the indexes
 * they see in an optional min/max group range. TreeWalker gives a pre-order walk that continues
 * correctly after the current node is removed, and collectsDiffNodes uses it with a qualifier to
 * gather marker nodes.
 */
package com.dallator.edf.diffmodule.compare;

import com.dallator.util.dom.DOMToolkit;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Helper class to parse annotations in a document to determine what operations should be or could be performed on it.
 * For this purpose a visitor is used which traverses a given node hierarchy and determines what to do for particular nodes,
 * or collects nodes with certain operational properties so that it can be processed later.
 */
public class DiffHelper {

	/**
	 * Lazily built, unmodifiable map from each cell span attribute name to itself, created by the
	 * first hasCellSpan call that passes the substring test.
	 */
	private static Map cellSpanKeys;

    /**
     * Qualifier that accepts every element and no other node type.
     */
    static class ElementTester implements TreeWalkerQualifier {
        static ElementTester sharedInstance = new ElementTester();

        public boolean isQualifiedNode(Node node) {
            return (node instanceof Element);
        }
    }

    /**
     * Default qualifier for collectsDiffNodes: every comment, processing instruction and CDATA
     * section qualifies, while an element qualifies only when isDiffElement finds it is an ins or
     * del container or carries a specified attribute in the diff namespace.
     */
    private static class DiffNodeTester implements TreeWalkerQualifier {
        static DiffNodeTester sharedInstance = new DiffNodeTester();

        public boolean isQualifiedNode(Node node) {
            switch (node.getNodeType()) {
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.CDATA_SECTION_NODE:
                // diff specific node types
                return true;
            case Node.ELEMENT_NODE:
                // diff specific element types
                return (null != isDiffElement((Element) node));
            default:
                return false;
            }
        }
    }

    /**
     * Orders nodes by their position in the document: a node which includes another node is always less than its
     * descendants, and nodes below a common ancestor are ordered by the position of the ancestor's children that
     * contain them.
     */
    static class ElementComparator implements Comparator {
        static ElementComparator sharedInstance = new ElementComparator();

        public int compare(Object o1, Object o2) {
            // A null first argument is rejected before the identity test, so comparing null with
            // null also throws ClassCastException.
            if (null == o1)
                throw new ClassCastException();

            if (o1 == o2)
                return 0;

            if (null == o2)
                throw new ClassCastException();

            Node elem1 = (Node) o1;
            Node elem2 = (Node) o2;

            if (DOMToolkit.hasAncestorNode(elem2, elem1)) {
                // "smaller" for nodes which are ancestors of other nodes ...
                return -1;
            }
            if (DOMToolkit.hasAncestorNode(elem1, elem2)) {
                // "greater" for descendants of other nodes ...
                return 1;
            }
            // Neither node contains the other, so each is lifted to its ancestor that is a direct
            // child of the shared container; a node that already is such a child stays as it is.
            Node container = DOMToolkit.getCommonAncestorContainer(elem1, elem2);
            if (null != container) {
                Node temp1 = elem1;
                while (container != (temp1 = temp1.getParentNode())) {
                    // Should always find a valid parent in the loop, otherwise there is no common parent ...
                    elem1 = temp1;
                }
                Node temp2 = elem2;
                while (container != (temp2 = temp2.getParentNode())) {
                    // Should always find a valid parent in the loop, otherwise there is no common parent ...
                    elem2 = temp2;
                }

                // Scanning from the last child backwards, whichever lifted node is met first lies
                // later in the document. Example: children [a, b, c] with elem1 under a and elem2
                // under c; c is met first, so -1 is returned and o1 sorts first.
                NodeList children = container.getChildNodes();
                for (int i = children.getLength(); 0 < i--;) {
                    if (elem2 == children.item(i))
                        return -1;
                    if (elem1 == children.item(i))
                        return 1;
                }
            }
            // nodes do not have a common parent ...
            throw new ClassCastException();
        }
    }

    /**
     * Pre-order walker over the descendants of a root node; getNext never returns the root itself.
     * Instead of a stack of nodes it keeps, for each level, the index of the current child within
     * its parent, and fetches nodes by index from the live child list, so a node removed through
     * removeCurrentNode is replaced by its following sibling at the same index.
     */
    public static class TreeWalker {

        /**
         * Node whose children are being walked; null once the walk has finished.
         */
        private Node currentParent;

        /**
         * Node last returned; null after it was left, removed or skipped, in which case the next
         * getNext resolves the index at the current level instead.
         */
        private Node currentChild;

        /**
         * A path consisting of descendant indexes (i.e. node positions).
         */
        private int[] descendantPath;

        /**
         * A pointer into the descendant path which points to the current descendant node (i.e. index).
         */
        private int pathPointer;

        /**
         * Exit monitors keyed by the first element of each registered array.
         */
        private HashMap monitoredOnExit;

        public TreeWalker(Node rootNode) {
            currentChild = rootNode;
            currentParent = currentChild;

            // The path is filled from its end towards index 0, so pathPointer equal to the array
            // length means no level is open yet, and pathPointer drops by one per level of depth.
            pathPointer = 4;
            descendantPath = new int[pathPointer];
        }

        /**
         * Registers an array whose element 0 is the node to watch; when the walk leaves that node,
         * the entry is dropped and element 0 is set to null, which the caller can poll to detect
         * the exit. Returns the array previously registered for the same node, or null. The array
         * must have at least one element.
         */
        public Node[] addExitMonitor(Node[] onExit) {
            if (null == monitoredOnExit)
                monitoredOnExit = new HashMap();
            return (Node[]) monitoredOnExit.put(onExit[0], onExit);
        }

        Node getCurrent() {
            return currentChild;
        }

        /**
         * Advances in document order: descend to the first child if there is one, otherwise take
         * the next sibling, otherwise climb until an ancestor has a next sibling. Each node left
         * on the way is passed to notifyOnExit, and null is returned once the root has been left.
         */
        public Node getNext() {
            Node result = null;
            if (null != currentChild) {
                // first level (and further) is traversed through the children
                result = currentChild.getFirstChild();
                if (null != result) {
                    currentParent = currentChild;
                    currentChild = result;
                    // No slot is free at the front of the path, so the array is doubled and the
                    // old entries move to its upper half. Example: length 4 with pointer 0 becomes
                    // length 8 with the old entries at 4 to 7 and pointer 4, so the new level
                    // lands in slot 3.
                    if (0 >= pathPointer) {
                        // path is bigger now
                        pathPointer = descendantPath.length;
                        int[] tempPath = new int[2 * pathPointer];
                        System.arraycopy(descendantPath, 0, tempPath, pathPointer, pathPointer);
                        descendantPath = tempPath;
                    }
                    descendantPath[--pathPointer] = 0;
                } else {
                    // current descendant has no children...
                    result = notifyOnExit(currentChild);
                    // A leaf is left at once, and the index at the current level is bumped so the
                    // loop below looks up its next sibling.
                    currentChild = null;

                    if (pathPointer < descendantPath.length)
                        // advance to the next sibling...
                        descendantPath[pathPointer] = descendantPath[pathPointer] + 1;
                    else {
                        // the root node has no children -> reached the end...
                        result = notifyOnExit(currentParent);
                        currentParent = null;
                    }
                }
            }
            // The index at the current level is resolved against the live child list; when it runs
            // past the last child, the parent is left, one level is dropped and the parent's own
            // index is bumped, repeating until a node is found or the root level is passed.
            if (null != currentParent) {
                do {
                    result = currentParent.getChildNodes().item(descendantPath[pathPointer]);
                    if (null != result) {
                        currentChild = result;
                        break;
                    }
                    result = notifyOnExit(currentParent);
                    if (++pathPointer < descendantPath.length) {
                        // let's try the next level up...
                        descendantPath[pathPointer] = descendantPath[pathPointer] + 1;
                        // result holds the parent that was just left, so its parent becomes the
                        // new current parent.
                        currentParent = result.getParentNode();
                    } else {
                        // reached the end...
                        currentChild = null;
                        currentParent = null;
                        break;
                    }
                } while (true);
            }
            return currentChild;
        }

        /**
         * Skips ahead to the next element whose node name equals tagName, or returns null when the
         * walk ends; tagName must not be null.
         */
        public Element getNext(String tagName) {
            Node node;
            while (null != (node = getNext())) {
                if (Node.ELEMENT_NODE == node.getNodeType() && tagName.equals(node.getNodeName()))
                    break;
            }
            return (Element) node;
        }

        /**
         * Skips ahead to the next node the qualifier accepts, or returns null when the walk ends.
         */
        Node getNext(TreeWalkerQualifier qualifier) {
            Node node;
            while (null != (node = getNext()) && !qualifier.isQualifiedNode(node));
            return node;
        }

        /**
         * Leaves the current node and walks up one level of the parent chain.
         * 
         * @return the parent that was current before this call
         */
        public Node getParent() {
            Node result = currentParent;

            // With a current child, only that child is left, so its subtree is skipped and the
            // next getNext moves to its next sibling; without one, the parent itself is left and
            // the walk resumes among the parent's siblings.
            if (null != currentParent) {
                // try previous child
                if (null != currentChild) {
                    // ok, we have a previous child...
                    notifyOnExit(currentChild);
                    currentChild = null;
                } else {
                    // let's try to get the parent of the parent...
                    notifyOnExit(currentParent);
                    currentParent = currentParent.getParentNode();

                    pathPointer++;
                }

                if (pathPointer < descendantPath.length)
                    // advance to the next sibling...
                    descendantPath[pathPointer] = descendantPath[pathPointer] + 1;
                else
                    // reached last top parent -> reached the start...
                    currentParent = null;
            }
            return result;
        }

        /**
         * Fires and removes the monitor registered for the node, if any, so each monitor fires at
         * most once; the node is returned unchanged so callers can chain the call.
         */
        private Node notifyOnExit(Node node) {
            if (null != monitoredOnExit && !monitoredOnExit.isEmpty()) {
                Object aux;
                if (null != (aux = monitoredOnExit.remove(node)))
                    ((Node[]) aux)[0] = null;
            }
            return node;
        }

        /**
         * Detaches the current child from its parent and returns it. The index is left as it is,
         * so the next getNext yields the following sibling at the same position and none of the
         * removed node's descendants. Returns null when there is no current child.
         */
        public Node removeCurrentNode() {
            Node result;
            if (null != currentChild && null != currentParent) {
                // remove current child
                result = notifyOnExit(currentChild);
                result = currentParent.removeChild(currentChild);
                currentChild = null;
            } else
                result = null;
            return result;
        }

    }

    /**
     * Filter used by getNext(TreeWalkerQualifier) and collectsDiffNodes.
     */
    public interface TreeWalkerQualifier {

        public boolean isQualifiedNode(Node node);
    }

    /**
     * Widens a min/max pair held in groupMinMaxIndex[0] and [1] with the parsed index, where a
     * negative maximum means the range is still empty. Example: {-1, -1} with "5" becomes {5, 5},
     * then "3" gives {3, 5} and "9" gives {3, 9}. Returns the parsed value, or -1 for a null,
     * empty or non-numeric index, which leaves the range unchanged.
     */
    private static final long updateGroupRange(String index, long[] groupMinMaxIndex) {
        long i = -1;
        if (null != index && 0 < index.length()) {
            try {
                i = Long.parseLong(index);
                long aux;
                if (0 > (aux = groupMinMaxIndex[1])) {
                    groupMinMaxIndex[0] = i;
                    groupMinMaxIndex[1] = i;
                } else if (aux < i)
                    groupMinMaxIndex[1] = i;
                else if (groupMinMaxIndex[0] > i) {
                    groupMinMaxIndex[0] = i;
                }
            } catch (NumberFormatException exc) {
                // index invalid
            }
        }
        return i;
    }

    /* ********************************************************************** *
	 * Constant *
	 ************************************************************************/
	public static final String DIFF_NAMESPACE = "rodiff";

    /**
     * Namespace URI that identifies diff attributes; DIFF_NAMESPACE doubles as the prefix written
     * by setDiffAttr.
     */
    public static final String DIFF_NAMESPACE_URI = "http://www.dallator.com/ns/diff/" + DIFF_NAMESPACE;

    public static final String DIFF_GROUP_MARKER = "group";

    public static final String DIFF_INDEX_MARKER = "index";

    public static final String OLD_ATTR_CONTAINER = "old-attributes";

    public static final String NEW_ATTR_CONTAINER = "new-attributes";

    public static final String NEW_CONTAINER_NODE = "new-container";

    public static final String NEW_NODE_MARKER = "insert";

    public static final String OLD_NODE_MARKER = "delete";

    public static final String NEW_TEXT_CONTAINER = "ins";

    public static final String OLD_TEXT_CONTAINER = "del";

    /**
     * Marker text starts with one of these words followed by the index; for comments and CDATA the
     * index ends at COMMENT_MARKER_END_CHAR. Both insert and delete markers are six characters
     * long.
     */
    public static final String NEW_COMMENT_MARKER = "insert";

    public static final int NEW_COMMENT_MARKER_LENGTH = NEW_COMMENT_MARKER.length();

    public static final String NORMAL_COMMENT_MARKER = "unchanged";

    public static final String OLD_COMMENT_MARKER = "delete";

    public static final int OLD_COMMENT_MARKER_LENGTH = OLD_COMMENT_MARKER.length();

    public static final char COMMENT_MARKER_END_CHAR = ' ';

    /* ********************************************************************** *
	 * Static Methods *
	 ************************************************************************/
	/**
     * Collects all diff nodes starting with a given root, i.e. a given node (document, element). The root node itself
     * is not collected.
     * 
     * @param root
     * @param collectables
     * @param qualifier
     * @return the number of nodes collected - could also be 0
     */
    public static int collectsDiffNodes(Node root, Collection collectables, TreeWalkerQualifier qualifier) {
        int counter = 0;
        if (null == qualifier)
            qualifier = DiffNodeTester.sharedInstance;
        Node node;
        TreeWalker tw = new TreeWalker(root);
        // The walker never yields root, so only its descendants are offered to the qualifier;
        // counter counts calls to add, not the growth of the collection.
        while (null != (node = tw.getNext(qualifier))) {
            // In this case, the type is irrelevant as long as it is a node type specific for diff processing.
            collectables.add(node);
            counter++;
        }
        return counter;
    }

    /**
     * Parses the given attribute list and removes each parsed attribute name from the given map. Returns
     * <code>true</code> if the map is empty afterwards or cannot be modified, otherwise <code>false</code>.
     * 
     * @param newAttributes
     * @param attributeRef
     * @return
     */
    public static boolean containsAttribute(String newAttributes, Map attributeRef) {
        // A list without '=', or with only empty keys, leaves the map as it was and so gives false
        // for a non-empty map.
        try {
            parseNewAttributes(newAttributes, attributeRef, false);
        } catch (UnsupportedOperationException uoex) {
            // map is unmodifiable
            return true;
        }
        return attributeRef.isEmpty();
    }

    /**
     * Checks whether `ancestor` occurs on the parent chain that starts at `descendant` (or at its
     * parent when includeItself is false). A null `ancestor` is rejected explicitly.
     */
    static boolean isdescendantOf(Node ancestor, Node descendant, boolean includeItself) throws NullPointerException {
        if (null == ancestor)
            throw new NullPointerException();
        Node aux;
        // Starting at the parent when includeItself is false means a node is not its own
        // descendant: isdescendantOf(n, n, false) is false, while isdescendantOf(n, n, true) is
        // true.
        aux = includeItself ? descendant : descendant.getParentNode();
        while (null != aux) {
            if (aux == ancestor)
                return true;
            aux = aux.getParentNode();
        }
        return false;
    }

    /**
     * Extracts the index from marker text: null for null or unchanged text, else the characters
     * between the six-character marker and the first space. Example: "insert12 rest" yields "12";
     * "delete7" has no space and "insert rest" has an empty index, so both yield null.
     */
    static String getDiffIndex(String indexGroupString) {
        String index = null;
        if (null != indexGroupString && !indexGroupString.startsWith(NORMAL_COMMENT_MARKER)) {
            int startOfNumber = indexGroupString.startsWith(NEW_COMMENT_MARKER) ? NEW_COMMENT_MARKER_LENGTH : OLD_COMMENT_MARKER_LENGTH;
            int endOfNumber = indexGroupString.indexOf(COMMENT_MARKER_END_CHAR);
            if (startOfNumber < endOfNumber)
                index = indexGroupString.substring(startOfNumber, endOfNumber);
        }
        return index;
    }

    /**
     * Reads the raw index of a diff node: comments and CDATA from their value, processing
     * instructions from their target, and elements from the diff-namespace attribute named
     * startMarkerName, which is used only for elements. An empty attribute value and any other
     * node type give null.
     */
    static String getDiffIndex(Node diffNode, String startMarkerName) {
        String index = null;
        Attr diffMarker;
        switch (diffNode.getNodeType()) {
        case Node.COMMENT_NODE:
        case Node.CDATA_SECTION_NODE:
            index = getDiffIndex(diffNode.getNodeValue());
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            index = getDiffIndex(((ProcessingInstruction) diffNode).getTarget());
            break;
        case Node.ELEMENT_NODE:
            if (null != (diffMarker = getDiffAttr((Element) diffNode, startMarkerName))
                    && null != (index = diffMarker.getValue()) && 0 >= index.length())
                index = null;
            break;
        }
        return index;
    }

    /**
     * Parses the index attribute or marker as a long; when it is missing, not a number or
     * negative, the default type's diffIndex is used if a default is given, else -1 is returned.
     */
    static long getDiffIndex(Node diffNode, DiffType defaultType) {
        long l = -1;
        try {
            String s = getDiffIndex(diffNode, DIFF_INDEX_MARKER);
            if (null != s)
                l = Long.parseLong(s);
        } catch (Exception exc) {
            // number format wrong...
        }
        if (0 > l && null != defaultType)
            l = defaultType.diffIndex;
        return l;
    }

    /**
     * Same lookup for the group attribute, giving -1 when it is missing or not a number. For
     * non-element nodes the marker name is ignored, so this yields the same number as the diff
     * index.
     */
    static long getGroupIndex(Node diffNode) {
        long l = -1;
        try {
            String s = getDiffIndex(diffNode, DIFF_GROUP_MARKER);
            if (null != s)
                l = Long.parseLong(s);
        } catch (Exception exc) {
            // number format wrong...
        }
        return l;
    }

    /**
     * Determines whether the given attribute pair container contains cell span attributes. If the attribute is null, the
     * empty string, has no 'span' tag name partition or no valid lookup key is found, <code>false</code> is returned.
     * 
     * @param newOldAttrs
     * @return <code>true</code> if the <code>attribute</code> was identified as being a span attribute, and
     *         <code>false</code> if found that it was not a span attribute, or null, the empty string or does not
     *         contain a valid attribute key
     */
    public static boolean hasCellSpan(String newOldAttrs) {
        if (null == newOldAttrs || 0 >= newOldAttrs.length())
            // cannot be determined...
            return false;
        int spanAttr;
        // A cheap substring test comes first: without colspan or rowspan anywhere in the text, no
        // parsing is done.
        if (0 > (spanAttr = newOldAttrs.indexOf("colspan")))
            if (0 > (spanAttr = newOldAttrs.indexOf("rowspan")))
                return false;
        // The key map is created on first use and wrapped unmodifiable, so containsAttribute
        // reports true as soon as the parser tries to remove any non-empty key from it.
        if (null == cellSpanKeys) {
            LinkedHashMap temp = new LinkedHashMap(4);
            temp.put("colspan", "colspan");
            temp.put("rowspan", "rowspan");
            cellSpanKeys = Collections.unmodifiableMap(temp);
        }
        return containsAttribute(newOldAttrs, cellSpanKeys);

    }

	/*
	 * Visitor Methods
	 */
    public static Node integrate(Node aNode, boolean accept, long[] groupRange) {
        switch (aNode.getNodeType()) {
        case Node.COMMENT_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE:
        case Node.CDATA_SECTION_NODE: {
            Node result = aNode;
            ProcessingInstruction pi = null;
            String val = Node.PROCESSING_INSTRUCTION_NODE == result.getNodeType() ? (pi = (ProcessingInstruction) result).getTarget() : aNode
                    .getNodeValue();
            if (!val.startsWith(NORMAL_COMMENT_MARKER)) {
                // Any text that does not start with the delete marker is handled as an insertion.
                boolean delete = val.startsWith(OLD_NODE_MARKER);
                int markerLen = delete ? OLD_NODE_MARKER.length() : NEW_NODE_MARKER.length();
                if (null != groupRange) {
                    // For comments and CDATA the index ends at the first space (none without one). A
                    // processing instruction target has no space, so the whole remainder is taken.
                    updateGroupRange(null == pi ? getDiffIndex(val) : val.substring(markerLen),
                            groupRange);
                }
                if (accept ? delete : !delete) {
                    result.getParentNode().removeChild(result);
                    result = null;
                } else {
                    // A processing instruction target cannot be changed in place, so a copy with
                    // the new target and the same data is inserted before it, the original is
                    // removed, and the copy is returned.
                    if (null != pi) {
                        result = pi.getOwnerDocument().createProcessingInstruction(NORMAL_COMMENT_MARKER + val.substring(markerLen),
                                pi.getNodeValue());
                        Node p;
                        p = pi.getParentNode();
                        p.insertBefore(result, pi);
                        p.removeChild(pi);
                    } else {
                        aNode.setNodeValue(NORMAL_COMMENT_MARKER + val.substring(markerLen));
                    }
                }
            }
            return result;
        }
        default:
            break;
        }
        return aNode;
    }

    /**
     * Settles an element and, unless it is dropped whole, its subtree. An element with an insert
     * or delete attribute is either removed with its content or kept with its diff attributes
     * stripped and its subtree left unvisited. Returns the element that remains, or null when it
     * was removed or unwrapped.
     */
    public static Element integrateAll(Element aNode, boolean accept, long[] groupRange) {
        Map addedAttrs;
        Map remAttrs;
        boolean unwrap = false;
        List diffAttrs = null;
        boolean replace = false;
        addedAttrs = remAttrs = null;
        // Without a group range there is nothing to record, so index handling counts as already
        // done.
        boolean lockIdx = null == groupRange;
        String withNameAttribute = null;
        String tagName;
        // ins and del always lose their wrapper: with accept, ins content is kept and del is
        // removed with its content; without accept it is the other way round.
        if (NEW_TEXT_CONTAINER.equals((tagName = aNode.getNodeName()))) {
            // <ins> found...
            unwrap = true;
            replace = !accept;
            Attr index;
            if (null != groupRange && null != (index = getDiffAttr(aNode, DIFF_INDEX_MARKER)))
                updateGroupRange(index.getValue(), groupRange);
        } else if (OLD_TEXT_CONTAINER.equals(tagName)) {
            // <del> found...
            unwrap = true;
            replace = accept;
            Attr index;
            if (null != groupRange && null != (index = getDiffAttr(aNode, DIFF_INDEX_MARKER)))
                updateGroupRange(index.getValue(), groupRange);
        } else if (aNode.hasAttributes()) {
            NamedNodeMap attrs = aNode.getAttributes();
            int length = attrs.getLength();
            for (int i = 0; length > i; i++) {
                Attr enumeratedValue = (Attr) attrs.item(i);
                // Only specified attributes are considered, so DTD defaults never trigger an edit.
                if (enumeratedValue.getSpecified()) {
                    if (null != (tagName = isDiffAttr(enumeratedValue))) {
                        if (null == diffAttrs)
                            diffAttrs = new ArrayList();
                        diffAttrs.add(tagName);
                        if (NEW_NODE_MARKER.equals(tagName)) {
                            replace = true;
                            unwrap = !accept;
                        } else if (OLD_NODE_MARKER.equals(tagName)) {
                            replace = true;
                            unwrap = accept;
                        } else if (null != NEW_CONTAINER_NODE && NEW_CONTAINER_NODE.equals(tagName)) {
                            replace = false;
                            unwrap = accept != "true".equalsIgnoreCase(enumeratedValue.getNodeValue());
                        } else if (NEW_ATTR_CONTAINER.equals(tagName)) {
                            String val;
                            if (0 <= (val = enumeratedValue.getValue()).length()) {
                                addedAttrs = new LinkedHashMap();
                                parseNewAttributes(val, addedAttrs, true);
                            }
                        } else if (OLD_ATTR_CONTAINER.equals(tagName)) {
                            String val;
                            if (0 <= (val = enumeratedValue.getValue()).length()) {
                                remAttrs = new LinkedHashMap();
                                parseNewAttributes(val, remAttrs, true);
                            }
                        } else if (!lockIdx && DIFF_INDEX_MARKER.equals(tagName)) {
                            lockIdx = true;
                            updateGroupRange(enumeratedValue.getValue(), groupRange);
                            if (unwrap)
                                break;
                        }
                        // Once the element is going to be unwrapped or removed and the index is
                        // recorded, the remaining attributes no longer matter, so the scan stops.
                        if (unwrap && lockIdx)
                            break;
                    }
                }
            }
            // A kept element loses every diff attribute collected; each one is looked up again by
            // its local name in the diff namespace.
            if (!unwrap && null != diffAttrs) {
                for (int size = diffAttrs.size(); 0 < size--;) {
                    Attr a = getDiffAttr(aNode, (String) diffAttrs.get(size));
                    if (null != a)
                        aNode.removeAttributeNode(a);
                }
            }
        }
        // replace together with unwrap drops the element and its subtree; replace alone keeps the
        // element exactly as it is now.
        if (replace) {
            if (unwrap) {
                aNode.getParentNode().removeChild(aNode);
                aNode = null;
            }
        } else {
            if (null != diffAttrs) {
                // Rejecting attribute changes: attributes named in new-attributes are removed
                // unless old-attributes also names them, then every old-attributes pair is written
                // back. Example: new a and b with old b="1" removes a and sets b to 1.
                if (!accept) {
                    if (null != addedAttrs) {
                        if (null != remAttrs)
                            addedAttrs.keySet().removeAll(remAttrs.keySet());
                        if (0 < addedAttrs.size()) {
                            Iterator i = addedAttrs.keySet().iterator();
                            while (i.hasNext())
                                removeAttribute(aNode, (String) i.next());
                        }
                    }
                    if (null != remAttrs) {
                        Iterator i = remAttrs.entrySet().iterator();
                        Map.Entry e;
                        while (i.hasNext()) {
                            e = (Map.Entry) i.next();
                            setAttribute(aNode, (String) e.getKey(), (String) e.getValue());
                        }
                    }
                }
                if (null != withNameAttribute) {
                    Element e = createElement(aNode, withNameAttribute);
                    Node n;
                    n = aNode.getParentNode();
                    n.insertBefore(e, aNode);
                    moveAllChildBefore(aNode, e, null);
                    if (aNode.hasAttributes()) {
                        NamedNodeMap attrs = aNode.getAttributes();
                        for (int i = attrs.getLength(); 0 < i--;) {
                            Attr a = (Attr) attrs.item(i);
                            if (a.getSpecified())
                                e.setAttributeNode(a);
                        }
                    }
                    n.removeChild(aNode);
                    aNode = e;
                }
            }
            // Children are settled from last to first, so removing or unwrapping a child only
            // shifts children already visited; an unwrapped child's content lands before it and is
            // not visited again.
            if (aNode.hasChildNodes()) {
                NodeList n = aNode.getChildNodes();
                for (int i = n.getLength(); 0 < i--;) {
                    Node aux = n.item(i);
                    if (Node.ELEMENT_NODE == aux.getNodeType())
                        integrateAll((Element) aux, accept, groupRange);
                    else
                        integrate(aux, accept, groupRange);
                }
            }
            // Unwrapping moves the remaining children into the parent in front of this element,
            // keeping their order, then removes the element.
            if (unwrap) {
                Node p = aNode.getParentNode();
                moveAllChildBefore(aNode, p, aNode);
                p.removeChild(aNode);
                aNode = null;
            }
        }
        return aNode;
    }

    /**
     * Returns only an attribute present in the markup, never a default. A key with a prefix before
     * ':' is looked up by the namespace resolved from that prefix plus its local name; a key
     * without ':' or starting with ':' is looked up by plain name.
     */
    public static Attr getSpecifiedAttr(Element elem, String key) {
        Attr attr;
        int prefixOffsetInKey = Math.max(key.indexOf(':'), -1);
        if (0 < prefixOffsetInKey)
            attr = elem.getAttributeNodeNS(lookupNamespaceURI(true, elem, key, prefixOffsetInKey), key.substring(prefixOffsetInKey + 1));
        else
            attr = elem.getAttributeNode(key);

        return null != attr && attr.getSpecified() ? attr : null;
    }

    /**
     * With required set and no prefix, null is returned without a lookup; otherwise the prefix, or
     * null when there is none, is resolved through DOMToolkit starting at the element.
     */
    private static String lookupNamespaceURI(boolean required, Element element, String qualifiedName, int prefixOffset) {
        return required && 0 >= prefixOffset ? null : DOMToolkit.lookupNamespaceURIDecl(element, 0 >= prefixOffset ? null
                : qualifiedName.substring(0, prefixOffset));
    }

    /*
     * Weak element namespace checks
     */
    public static final void setAttribute(Element elem, String key, String value) {
        // A prefixed key is set with the namespace resolved from its prefix and kept as the
        // qualified name; any other key is set by plain name.
        int prefixOffsetInKey = Math.max(key.indexOf(':'), -1);
        if (0 < prefixOffsetInKey)
            elem.setAttributeNS(lookupNamespaceURI(true, elem, key, prefixOffsetInKey), key, value);
        else
            elem.setAttribute(key, value);
    }

    public static final void removeAttribute(Element elem, String key) {
        // For an unprefixed key substring(0) keeps it whole, while a key starting with ':' loses
        // that colon.
        int prefixOffsetInKey = Math.max(key.indexOf(':'), -1);
        if (0 < prefixOffsetInKey)
            elem.removeAttributeNS(lookupNamespaceURI(true, elem, key, prefixOffsetInKey), key.substring(prefixOffsetInKey + 1));
        else
            elem.removeAttribute(key.substring(prefixOffsetInKey + 1));
    }

    public static final Element createElement(Element elem, String tagName) {
        Element result;
        // A prefixed tag name creates a namespaced element in the owner document, using the
        // namespace resolved from the prefix at elem.
        int prefixOffsetInTagName = Math.max(tagName.indexOf(':'), -1);
        if (0 < prefixOffsetInTagName) {
            String nsuri = lookupNamespaceURI(true, elem, tagName, prefixOffsetInTagName);
            result = elem.getOwnerDocument().createElementNS(nsuri, tagName);
        } else
            result = elem.getOwnerDocument().createElement(tagName);

        return result;
    }

    public static final NodeList getElementsByTagName(Element elem, String tagName) {
        NodeList result;
        // A prefixed name searches by resolved namespace and local name, otherwise by plain tag
        // name.
        int prefixOffsetInTagName = Math.max(tagName.indexOf(':'), -1);
        if (0 < prefixOffsetInTagName)
            result = elem.getElementsByTagNameNS(lookupNamespaceURI(true, elem, tagName, prefixOffsetInTagName),
                    tagName.substring(prefixOffsetInTagName + 1));
        else
            result = elem.getElementsByTagName(tagName);

        return result;
    }

    public static final Attr getDiffAttr(Element elem, String name) {
        // Matches by namespace URI and local name, so the prefix used in the document does not
        // matter.
        return elem.getAttributeNodeNS(DIFF_NAMESPACE_URI, name);
    }

    public static final void setDiffAttr(Element elem, String name, String value) {
        // Written under the DIFF_NAMESPACE prefix in the diff namespace, so getDiffAttr finds it
        // again by its local name.
        elem.setAttributeNS(DIFF_NAMESPACE_URI, DIFF_NAMESPACE + ':' + name, value);
    }

    public static final String isDiffAttr(Attr attr) {
        // Returns the local name, such as insert or index, of an attribute in the diff namespace,
        // or null for any other attribute.
        return DIFF_NAMESPACE_URI.equals(attr.getNamespaceURI()) ? attr.getLocalName() : null;
    }

    /**
     * Returns the element itself when it is an ins or del container, otherwise the first specified
     * diff-namespace attribute found scanning from the last attribute, or null when it has none;
     * DiffNodeTester only tests the result for null.
     */
    public static Node isDiffElement(Element elem) {
        Node result = null;
        String nodeName = elem.getNodeName();
        if (NEW_TEXT_CONTAINER.equals(nodeName) || OLD_TEXT_CONTAINER.equals(nodeName))
            result = elem;
        else if (elem.hasAttributes()) {
            Attr attr;
            NamedNodeMap attributes = elem.getAttributes();
            for (int i = attributes.getLength(); 0 < i--;) {
                if ((attr = (Attr) attributes.item(i)).getSpecified()) {
                    attr.getName();
                    if (null != isDiffAttr(attr)) {
                        result = attr;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /*
     * Helper Methods
     */

    public static int moveAllChildBefore(Node source, Node target, Node ref) {
        // Moves every child of source to target and returns how many were moved. Without ref,
        // children are taken from the front of the live list and appended in order. With ref, they
        // are taken from the back and each is inserted before the one moved just before it, which
        // also keeps their order: [a, b, c] before R becomes a b c R. ref must be a child of
        // target.
        NodeList children = source.getChildNodes();
        int size = children.getLength();
        if (null == ref) {
            for (int i = size; 0 < i--;)
                target.appendChild(source.removeChild(children.item(0)));
        } else {
            for (int i = size; 0 < i--;)
                ref = target.insertBefore(source.removeChild(children.item(i)), ref);
        }
        return size;
    }

    /**
     * Parses a list such as a="1" b=&quot;2&quot;. The character after '=' is the quote, and an
     * '&' starts an entity quote that runs up to ';'. The value runs to the next occurrence of the
     * same quote, and each following pair is handled recursively. With add=false, parsed keys are
     * removed from the map.
     */
    public static void parseNewAttributes(String newOldAttrs, Map attributeMap, boolean add) {
        if (newOldAttrs == null || attributeMap == null)
            return;

        int i;
        int offset;
        newOldAttrs = newOldAttrs.trim();
        offset = newOldAttrs.indexOf('=');
        if (offset == -1)
            return;
        // The list must be well formed: text ending at '=' makes charAt throw, and a value without
        // its closing quote makes substring throw.
        i = newOldAttrs.charAt(offset + 1);
        String qh = null;
        // An entity quote such as &quot; spans up to and including the next ';', and its length
        // decides how far past the '=' the value starts.
        if (i == '&')
            qh = newOldAttrs.substring(offset + 1, newOldAttrs.indexOf(';', offset + 1) + 1);
        else
            qh = new String(new char[] { (char) i });
        String key = newOldAttrs.substring(0, offset);
        // Example: for a="1" b="2" the key is a, the remainder after the quote is 1" b="2", the
        // value is 1, and the rest, b="2" with a leading space, goes to the recursive call, which
        // trims it.
        String remainder = newOldAttrs.substring(offset + qh.length() + 1);
        offset = remainder.indexOf(qh);
        String value = remainder.substring(0, offset);
        if (key.length() > 0) {
            if (add)
                attributeMap.put(key, value);
            else
                attributeMap.remove(key);
        }
        // continue
        remainder = remainder.substring(offset + qh.length());
        if (remainder.length() > 0)
            parseNewAttributes(remainder, attributeMap, add);

    }

    /**
     * Rewrites a key/value list without the pairs whose key equals attribute, writing each other
     * pair to the journal as a space, the key, '=' and the value in its original quotes. Example:
     * a="1" b="2" with attribute a writes b="2" with a leading space. Parsing follows
     * parseNewAttributes, but here the text must contain '=' or substring throws.
     */
    public static void removeAttribute(String newOldAttrs, String attribute, StringWriter newOldAttrJournal) {
        String key;
        int offset;
        newOldAttrs = newOldAttrs.trim();
        offset = newOldAttrs.indexOf('=');
        key = newOldAttrs.substring(0, offset);
        int qh = newOldAttrs.charAt(offset + 1);
        String qhs = null;
        if (qh == '&')
            qhs = newOldAttrs.substring(offset + 1, newOldAttrs.indexOf(';', offset + 1) + 1);
        else
            qhs = new String(new char[] { (char) qh });
        newOldAttrs = newOldAttrs.substring(offset + qhs.length() + 1);
        offset = newOldAttrs.indexOf(qhs);
        String value = newOldAttrs.substring(0, offset);
        // continue
        newOldAttrs = newOldAttrs.substring(offset + qhs.length());
        if (!key.equals(attribute))
            newOldAttrJournal.write(' ' + key + '=' + qhs + value + qhs);
        offset = newOldAttrs.length();
        if (offset > 0)
            removeAttribute(newOldAttrs, attribute, newOldAttrJournal);

    }
}
