/*
 * Validates XML-like diff trees and compares pairs of them, writing the differences to an
 * XmlWriter. visitTree and visitExpression check a single tree before comparison. Each rule
 * violation is sent to ctx.output.error and then thrown. compareNodes sends a node pair either to
 * TreeMerger or to ContentDiffer, depending on whether both nodes match the fixed name pair at
 * table entries 1 and 0. diffRanges aligns two child ranges through MyersDiffAlgorithm, trying
 * matchers in turn until one finds a common run, then recurses on the unmatched prefix and suffix
 * and writes one-sided leftovers through emitItem. Nodes are normalized at the start of a visit
 * and resolved only once it finishes without throwing.
 */
package com.lorsatia.compare;

import com.lorsatia.api.UnsupportedPatternException;
import com.lorsatia.api.InvalidNodeTypeException;
import com.lorsatia.api.ItemMismatchException;
import com.lorsatia.api.ProcessingException;
import com.lorsatia.api.DocumentPairException;
import com.lorsatia.api.LabelledException;
import com.lorsatia.api.ResourcePairException;
import com.lorsatia.api.ComparedPairException;
import com.lorsatia.api.NamedTextException;
import com.lorsatia.api.ChildCountException;
import com.lorsatia.api.NameNotAllowedException;
import com.lorsatia.api.UnexpectedTextException;
import com.lorsatia.api.NestedPatternException;
import com.lorsatia.api.MissingContentException;
import com.lorsatia.api.InvalidOperandsException;
import com.lorsatia.api.BaseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class XmlDiffTraversal {
    /**
     * Modes for emitItem and XmlWriter.writeNode. emitItem has its own branches for MODE_FIRST and
     * MODE_SECOND. Every other value, MODE_NONE included, takes the default write.
     */
    static final int MODE_NONE = 0;
    static final int MODE_FIRST = 1;
    static final int MODE_SECOND = 2;
    static final int MODE_THIRD = 3;

    /**
     * Normalizes the node, runs the checks for its kind, and resolves it only if no check throws.
     * A node matching the fixed pair has its children verified by TreeMerger.verifyChildren first.
     * It then goes to ContentDiffer.processChildren only when ComparisonContext.enabled is true,
     * while any other node goes there directly.
     */
    public static void visitTree(ComparisonContext ctx, Node node) throws ProcessingException {
        node.normalize();
        if (node.matchesPair(stringTable[1], stringTable[0])) {
            TreeMerger.verifyChildren(ctx, node);
            if (ComparisonContext.enabled)
                ContentDiffer.processChildren(ctx, node);
        } else
            ContentDiffer.processChildren(ctx, node);
        node.resolve();
    }

    /**
     * Checks an expression node. If the node declares a pattern under entry 5, that value selects
     * one of three rule groups, and a value no group accepts raises UnsupportedPatternException.
     * Without that declaration, the node's type name must be entry 43 or entry 34, and its
     * operands are then checked. Any other type name raises InvalidNodeTypeException. Every
     * failure is logged to ctx.output.error before it is thrown.
     */
    public static void visitExpression(ComparisonContext ctx, Node node) throws ProcessingException {
        // The flag is read once, so every branch in this call sees the same value even if
        // ComparisonContext.enabled changes during the recursive visits below.
        boolean controlFlag = ComparisonContext.enabled;
        node.normalize();
        ElementInfo found = node.findDeclaration(stringTable[5]);
        if (found != null) {
            String pattern = found.getValue();
            // Labeled block: with controlFlag false, each matching pattern group ends by breaking
            // out of it. Execution falls through to the UnsupportedPatternException only when no
            // group accepted the pattern.
            checks: {
                if (pattern.equals(stringTable[41])) {
                    boolean okay = false;
                    int count = node.getChildCount();
                    // A single child is always accepted, and two children are accepted only if the
                    // node also matches name entry 39. Any other count fails, zero included.
                    if (count == 1)
                        okay = true;
                    else if (count == 2)
                        okay = node.matchesName(stringTable[39]);
                    // The count rule and depth 0 must both hold. For example, two children with
                    // name entry 39 at depth 1 still raise ChildCountException.
                    if (!(okay && node.getDepth() == 0)) {
                        ChildCountException msg = new ChildCountException(node.getPath());
                        ctx.output.error(msg);
                        throw msg;
                    }
                    if (!controlFlag)
                        break checks;
                }
                // At depth 0 a node with pattern entry 38 or 42 must carry name entry 40 or 35.
                // The exception receives a boolean saying whether the pattern was entry 42.
                if (pattern.equals(stringTable[38]) || pattern.equals(stringTable[42])) {
                    if (node.getDepth() == 0 && !node.matchesName(stringTable[40]) && !node.matchesName(stringTable[35])) {
                        MissingContentException msg = new MissingContentException(pattern.equals(stringTable[42]), node.getPath());
                        ctx.output.error(msg);
                        throw msg;
                    }
                    // Each declared name present has its value validated by ModelComparer. When
                    // both names are present, both values are validated.
                    if (node.matchesName(stringTable[40]))
                        ModelComparer.validateValue(ctx, node.findDeclaration(stringTable[40]));
                    if (node.matchesName(stringTable[35]))
                        ModelComparer.validateValue(ctx, node.findDeclaration(stringTable[35]));
                    // Element attributes are checked recursively with the same rules. Text
                    // attributes are tested only under pattern entry 42.
                    for (DiffNode n: (List<DiffNode>) node.getAttributes()) {
                        if (controlFlag)
                            break checks;
                        if (n.isElement())
                            visitExpression(ctx, (Node) n);

                        else if (pattern.equals(stringTable[42])) {
                            // Text is trimmed first, so whitespace-only text passes. Any other
                            // character makes the node fail with UnexpectedTextException.
                            if (!((TextNode) n).getTextContent().trim().equals("")) {
                                UnexpectedTextException msg = new UnexpectedTextException(node.getPath());
                                ctx.output.error(msg);
                                throw msg;
                            }
                        }
                    }
                    if (!controlFlag)
                        break checks;
                }
                // The third group forbids both names that the second group requires. It then sends
                // every child through visitBlock, which rejects a pattern declaration anywhere
                // below this node.
                if (pattern.equals(stringTable[36]) || pattern.equals(stringTable[37])) {
                    if (node.matchesName(stringTable[35])) {
                        NameNotAllowedException msg = new NameNotAllowedException(node.getPath());
                        ctx.output.error(msg);
                        throw msg;
                    }
                    if (node.matchesName(stringTable[40])) {
                        NamedTextException msg = new NamedTextException(node.getPath());
                        ctx.output.error(msg);
                        throw msg;
                    }
                    for (Node child: (List<Node>) node.getChildren()) {
                        visitBlock(ctx, child);
                        if (controlFlag)
                            break checks;
                    }
                    if (!controlFlag)
                        break checks;
                }
                // Carries the unrecognized pattern value as well as the path, so the message can
                // name it.
                UnsupportedPatternException msg = new UnsupportedPatternException(node.getPath(), pattern);
                ctx.output.error(msg);
                throw msg;
            }
            // A node with a pattern is finished here. The type-name checks below therefore apply
            // only to nodes that declare no pattern.
            if (!controlFlag) {
                node.resolve();
                return;
            }
        }
        // Operands of type entry 43 must both hold one text attribute or be empty; see
        // checkTwoOperands.
        if (node.getTypeName().equals(stringTable[43])) {
            checkTwoOperands(ctx, node);
            if (!controlFlag) {
                node.resolve();
                return;
            }
        }
        // Operands of type entry 34 must each hold exactly one attribute of any kind; see
        // checkPairOperands.
        if (node.getTypeName().equals(stringTable[34])) {
            checkPairOperands(ctx, node);
            if (!controlFlag) {
                node.resolve();
                return;
            }
        }
        InvalidNodeTypeException msg = new InvalidNodeTypeException(node.getPath());
        ctx.output.error(msg);
        throw msg;
    }

    /**
     * Accepts any node without normalizing, checking or resolving it.
     */
    public static void visitNoop(ComparisonContext ctx, Node node) throws ProcessingException {}

    /**
     * Walks the subtree depth-first, normalizing each node and resolving it only after all its
     * children pass. The first node carrying name entry 5 raises NestedPatternException.
     */
    private static void visitBlock(ComparisonContext ctx, Node exp) throws ProcessingException {
        boolean controlFlag = ComparisonContext.enabled;
        exp.normalize();
        if (exp.matchesName(stringTable[5])) {
            NestedPatternException msg = new NestedPatternException(exp.getPath());
            ctx.output.error(msg);
            throw msg;
        }
        for (Node child: (List<Node>) exp.getChildren()) {
            visitBlock(ctx, child);
            if (controlFlag)
                return;
        }
        exp.resolve();
    }

    /**
     * Requires depth 2 and exactly two children, the first typed entry 30 and the second entry 29.
     * Each child must have no keys and exactly one attribute: indiffValue is false, so an
     * attribute-less child fails, while expectMoved is false, so the attribute may be an element.
     */
    private static void checkPairOperands(ComparisonContext ctx, Node node) throws ProcessingException {
        boolean okay = node.getDepth() == 2;
        if (okay) {
            List<DiffNode> list = node.getChildren();
            okay = list.size() == 2;
            if (okay)
                okay = matchesElement((Node) list.get(0), stringTable[30], false, false) && matchesElement(
                        (Node) list.get(1), stringTable[29], false, false);
        }
        if (okay)
            return;
        InvalidOperandsException msg = new InvalidOperandsException(node.getPath());
        ctx.output.error(msg);
        throw msg;
    }

    /**
     * Same shape as checkPairOperands, with types entry 8 then entry 7. Here an attribute-less
     * child passes, and a single attribute must be text. For example, a child with one element
     * attribute fails.
     */
    private static void checkTwoOperands(ComparisonContext ctx, Node node) throws ProcessingException {
        boolean okay = node.getDepth() == 2;
        if (okay) {
            List<DiffNode> list = node.getChildren();
            okay = list.size() == 2;
            if (okay)
                okay = matchesElement((Node) list.get(0), stringTable[8], true, true) && matchesElement(
                        (Node) list.get(1), stringTable[7], true, true);
        }
        if (okay)
            return;
        LabelledException msg = new LabelledException(node.getPath());
        ctx.output.error(msg);
        throw msg;
    }

    /**
     * Trace for one child: the type name must equal the given name, and there must be no keys.
     * With zero attributes the result is indiffValue. With one attribute the child passes, unless
     * expectMoved requires that attribute to be text. Two or more attributes always fail.
     */
    private static boolean matchesElement(Node node, String name, boolean expectMoved, boolean indiffValue) {
        List<DiffNode> attrs = node.getAttributes();
        boolean okay = node.getTypeName().equals(name);
        if (okay) {
            okay = node.getKeys().size() == 0;
            if (okay && attrs.size() == 0)
                return indiffValue;
            if (okay) {
                okay = attrs.size() == 1;
                if (okay && expectMoved)
                    okay = attrs.get(0).isText();
            }
        }
        return okay;
    }

    /**
     * Two-stage equality test. matches filters first, text nodes then compare with equals, and
     * elements go to a children comparison. That comparison is TreeMerger's only when both
     * elements match the fixed pair, and ContentDiffer's otherwise. The three flags are passed
     * through unchanged.
     */
    public static boolean sameItem(boolean key2, boolean matchType, boolean moveResolve, DiffNode first, DiffNode second) {
        if (!first.matches(second))
            return false;
        if (first.isText())
            return first.equals(second);
        Node f1 = (Node) first;
        Node f2 = (Node) second;
        if (f1.matchesPair(stringTable[1], stringTable[0]) && f2.matchesPair(stringTable[1], stringTable[0]))
            return TreeMerger.childrenMatch(key2, matchType, moveResolve, f1, f2);
        return ContentDiffer.childrenMatch(key2, matchType, moveResolve, f1, f2);
    }

    /**
     * Both nodes are normalized before any comparison and resolved after it. When both match the
     * fixed pair, TreeMerger.writeDelta writes the result, and with ComparisonContext.enabled
     * false the method returns there.
     */
    public static void compareNodes(ComparisonContext ctx, Node n1, Node n2, XmlWriter output) throws ProcessingException {
        n1.normalize();
        n2.normalize();
        boolean t1 = n1.matchesPair(stringTable[1], stringTable[0]);
        boolean t2 = n2.matchesPair(stringTable[1], stringTable[0]);
        if (t1 && t2) {
            TreeMerger.writeDelta(ctx, n1, n2, output);
            if (!ComparisonContext.enabled) {
                n1.resolve();
                n2.resolve();
                return;
            }
        }
        // A mixed pair, where only one side matches the fixed pair, is logged as a warning rather
        // than thrown. It is then compared by ContentDiffer like ordinary elements.
        if (t1 || t2) {
            DocumentPairException n = new DocumentPairException(n1, n2);
            ctx.output.warning(n);
        }
        ContentDiffer.compareElements(ctx, n1, n2, output);
        n1.resolve();
        n2.resolve();
    }

    /**
     * left picks child 0 and right picks child 1, and the result is true when that child has depth
     * 0. A right-side call needs at least two children, or List.get throws.
     */
    public static boolean isEmptyAt(Node e, boolean left) {
        List<DiffNode> list = e.getChildren();
        Node node = left ? (Node) list.get(0) : (Node) list.get(1);
        return node.getDepth() == 0;
    }

    public static boolean isBlankValue(Node e, boolean left) {
        String value = e.findDeclaration(stringTable[6]).getValue();
        return left ? value.equals("") : value.equals("");
    }

    /**
     * Uses the opposite child from isEmptyAt: left reads child 1 and right reads child 0. The
     * chosen child's first attribute must be a TextNode, or the cast throws ClassCastException.
     */
    public static void emitFirstText(Node e, boolean left, XmlWriter output) throws ProcessingException {
        List<DiffNode> list = e.getChildren();
        Node item = left ? (Node) list.get(1) : (Node) list.get(0);
        TextNode leaf = (TextNode) item.getAttributes().get(0);
        output.writeItem(leaf);
    }

    /**
     * The node's declared value under entry 6 chooses the output. For entry 44, the children are
     * scanned and the text of each child whose own declared value passes the side test is written.
     * For the other accepted values, the text of child 0 is written. Any remaining value prints
     * entry 45 to standard output, and nothing is written to output.
     */
    public static void emitTextChild(Node exp, boolean left, XmlWriter output) throws ProcessingException {
        boolean controlFlag = ComparisonContext.enabled;
        List list = exp.getChildren();
        String value = exp.findDeclaration(stringTable[6]).getValue();
        if (value.equals(stringTable[44])) {
            for (Node child: (List<Node>) list) {
                String childValue = child.findDeclaration(stringTable[6]).getValue();
                if (controlFlag)
                    return;
                if (childValue.equals(left ? "" : "")) {
                    TextNode leaf = (TextNode) child.getAttributes().get(0);
                    output.writeItem(leaf);
                }
                if (controlFlag)
                    break;
            }
            if (!controlFlag)
                return;
        }
        if (value.equals("") || value.equals("")) {
            Node child = (Node) list.get(0);
            TextNode leaf = (TextNode) child.getAttributes().get(0);
            output.writeItem(leaf);
            if (!controlFlag)
                return;
        }
        System.out.println(stringTable[45]);
    }

    /**
     * exp must have two children, each holding at least one attribute. On the left side, child 0
     * holds the item that must equal record and child 1 holds the pattern to write; the right side
     * swaps them. The check uses sameItem with moveResolve true. On success the pattern is written
     * with MODE_FIRST and exp is resolved.
     */
    public static void matchSingle(ComparisonContext ctx, DiffNode record, Node exp, boolean left, XmlWriter output)
            throws ProcessingException {
        exp.normalize();
        List<DiffNode> list = exp.getChildren();
        DiffNode irec, ptrn;
        if (left) {
            irec = (DiffNode) ((Node) list.get(0)).getAttributes().get(0);
            ptrn = (DiffNode) ((Node) list.get(1)).getAttributes().get(0);
            if (ComparisonContext.enabled) {
                irec = (DiffNode) ((Node) list.get(1)).getAttributes().get(0);
                ptrn = (DiffNode) ((Node) list.get(0)).getAttributes().get(0);
            }
        } else {
            irec = (DiffNode) ((Node) list.get(1)).getAttributes().get(0);
            ptrn = (DiffNode) ((Node) list.get(0)).getAttributes().get(0);
        }
        // The child on the compared side is normalized again before ItemMismatchException is
        // raised, and exp is left unresolved.
        if (!XmlDiffTraversal.sameItem(false, false, true, record, irec)) {
            if (left)
                ((Node) list.get(0)).normalize();
            else ((Node) list.get(1)).normalize();
            ItemMismatchException msg = new ItemMismatchException(record, irec);
            ctx.output.error(msg);
            throw msg;
        }
        output.writeNode(XmlDiffTraversal.MODE_FIRST, ptrn);
        exp.resolve();
    }

    /**
     * Like matchSingle, but it keeps the children themselves rather than their first attributes.
     * record must be text, or ComparedPairException is raised. An empty compared child (depth 0)
     * accepts any text. Otherwise its first attribute must equal record, or ResourcePairException
     * is raised. For example, with record "a", an empty compared child and a pattern child holding
     * "b", only "b" is written.
     */
    public static void matchKeyed(ComparisonContext ctx, DiffNode record, Node exp, boolean left, XmlWriter output)
            throws ProcessingException {
        exp.normalize();
        List<DiffNode> list = exp.getChildren();
        Node irec, ptrn;
        if (left) {
            irec = (Node) list.get(0);
            ptrn = (Node) list.get(1);
            if (ComparisonContext.enabled) {
                irec = (Node) list.get(1);
                ptrn = (Node) list.get(0);
            }
        } else {
            irec = (Node) list.get(1);
            ptrn = (Node) list.get(0);
        }
        if (!record.isText()) {
            ComparedPairException msg2 = new ComparedPairException(record, irec);
            ctx.output.error(msg2);
            throw msg2;
        }
        TextNode item = (TextNode) record;
        if (irec.getDepth() != 0)
        {
            if (!item.equals((TextNode) irec.getAttributes().get(0)))
            {
                ResourcePairException msg2 = new ResourcePairException(record, irec);
                ctx.output.error(msg2);
                throw msg2;
            }
        }
        // An empty pattern child writes nothing, yet exp is still resolved.
        if (ptrn.getDepth() != 0)
            output.writeItem((TextNode) ptrn.getAttributes().get(0));
        exp.resolve();
    }

    /**
     * Selects the compared child and the pattern child by their declared value under entry 6, not
     * by position. A later matching child overwrites an earlier one. Either may stay null when no
     * child matches, and then its check or write is skipped. The non-text ComparedPairException is
     * raised only after the whole scan.
     */
    public static void matchLast(ComparisonContext ctx, DiffNode record, Node exp, boolean left, XmlWriter output)
            throws ProcessingException {
        boolean controlFlag = ComparisonContext.enabled;
        exp.normalize();
        Iterator iterator = exp.getChildren().iterator();
        // Every child must declare this key, or getValue on the missing declaration throws.
        String key = stringTable[6];
        Node irec = null, ptrn = null;
        while (true) {
            if (iterator.hasNext()) {
                Node next = (Node) iterator.next();
                String value = next.findDeclaration(key).getValue();
                if (controlFlag)
                    break;
                if (value.equals(left ? "" : ""))
                    irec = next;
                else if (value.equals(left ? "" : ""))
                    ptrn = next;
                continue;
            }

            if (!record.isText()) {
                ComparedPairException msg2 = new ComparedPairException(record, irec);
                ctx.output.error(msg2);
                throw msg2;
            }
            break;
        }

        TextNode item = (TextNode) record;
        if (irec != null)
            if (irec.getDepth() != 0)
            {
                if (!item.equals((TextNode) irec.getAttributes().get(0))) {
                    ResourcePairException msg2 = new ResourcePairException(record, irec);
                    ctx.output.error(msg2);
                    throw msg2;
                }
            }
        if (ptrn != null)
            if (ptrn.getDepth() != 0)
                output.writeItem((TextNode) ptrn.getAttributes().get(0));
        exp.resolve();

    }

    /**
     * Diffs the child ranges r1 and r2 of parents p1 and p2. First it picks one aligned run of
     * nodes with the first matcher that finds any. Then it recurses on the slices before and after
     * that run, and writes one-sided leftovers with emitItem. encouragePairs is built at most
     * once, on a call that receives null, and is passed unchanged to every recursive call.
     */
    public static void diffRanges(ComparisonContext ctx, Sequence r1, Sequence r2, Node p1, Node p2, Set encouragePairs, XmlWriter output) throws ProcessingException {
        boolean controlFlag = ComparisonContext.enabled;
        boolean key2 = ctx.getOptions().keyMatching();
        boolean repeat = ctx.getOptions().repeatMatching();
        boolean key = key2 || repeat;
        // Boolean.getBoolean is true only when the system property named by the entry is set to
        // "true", ignoring case. Both flags only add console output.
        boolean debugCompare = Boolean.getBoolean(stringTable[20]);
        boolean debug2 = Boolean.getBoolean(stringTable[4]);
        // Ranges print as first and last index, hence the minus one on start plus span.
        if (debugCompare)
            System.out.println(stringTable[10] +
                    p1.getPath() + " " + r1.getStart() + stringTable[9] + (r1.getStart() + r1.getSpan() - 1
                    ) + stringTable[23] + p2.getPath() + " " + r2.getStart() + stringTable[9] + (
                        r2.getStart() + r2.getSpan() - 1));
        // Key-based matching applies only when both parents are roots. Below the root it is
        // switched off even if the options request it.
        if (key)
            key = p1.isRoot() && p2.isRoot();
        // The pair set is built only when there is more than one item to place on some side and a
        // parent is declared. A span of 1 against 1 leaves encouragePairs null.
        if (encouragePairs==null
          && key && (r1.getSpan() > 1 || r2.getSpan() > 1) && (p1.isDeclared() || p2.isDeclared())) {
            DiffSequence seq1 = new DiffSequence(p1, key2, repeat);
            DiffSequence seq2 = new DiffSequence(p2, key2, repeat);
            if (debugCompare) {
                System.out.println(stringTable[24] + p1.resolveKey(p1) +
                        stringTable[23] + p2.resolveKey(p2));
                System.out.println(stringTable[15] + seq1.getLength() +
                        stringTable[12] + seq2.getLength());
            }
            if (debug2)
                System.out.println(stringTable[17] + seq1.describeAll() +
                        stringTable[14] + seq2.describeAll());
            // Maps each NodePair aligned by countMatches to the number of times an equal pair was
            // aligned. selectUnique turns these counts into a one-to-one set.
            Map tally = new HashMap();
            countMatches(seq1, seq2, tally);
            encouragePairs = selectUnique(tally);
            if (debugCompare) {
                System.out.println(stringTable[22] + tally.size());
                System.out.println(stringTable[16] + encouragePairs.size());
            }
        }
        int offset1 = r1.getStart();
        int offset2 = r2.getStart();
        int left, right;
        Object matcher;
        ChangeCounts counts = null;
        boolean useNoPeer = false;
        // ContentMatcher is tried only when both ranges are hidden. Otherwise counts stays null
        // here, and the next matcher decides.
        if (r1.isHidden() && r2.isHidden()) {
            matcher = new ContentMatcher();
            counts = align(r1, offset1, r2, offset2, (NodeMatcher) matcher,
                    new ChangeCounts(0, offset1, offset2, 0));

            if (debugCompare) {
                System.out.print(stringTable[25] + counts.getMoved() + "\n");
                if (counts.getMoved() > 0) {
                    System.out.println(stringTable[18] + counts.getDeleted() +
                            stringTable[9] + (counts.getLeftCount() - 1) + stringTable[28] +
                            counts.getInserted() + stringTable[9] + (counts.getRightCount() - 1));
                    for (int i = 0; i < counts.getMoved(); ++i) {
                        DiffNode n1 = r1.getNode(counts.getDeleted() + i);
                        DiffNode n2 = r2.getNode(counts.getInserted() + i);
                        System.out.println(stringTable[26] + n1.resolveKey(n1) +
                                (n1.isText() ? "" + n1.toString() + "" : "") +
                                stringTable[11] + n2.resolveKey(n2) +
                                (n2.isText() ? "" + n2.toString() + "" : ""));
                        if (controlFlag)
                            break;

                    }if (controlFlag)
                        BaseException.toggleFlag = !BaseException.toggleFlag;
                }
            }
        }
        // These conditions repeat those that built encouragePairs. So on a call that received
        // null, PairSetMatcher gets the set just computed.
        if ((counts==null || counts.getMoved() == 0) && key
                && (r1.getSpan() > 1 || r2.getSpan() > 1) && (
                    p1.isDeclared() || p2.isDeclared())) {
            if (debugCompare)
                System.out.println(stringTable[21]);
            matcher = new PairSetMatcher(encouragePairs);
            useNoPeer = false;
            counts = align(r1, offset1, r2, offset2, (NodeMatcher) matcher,
                    new ChangeCounts(0, offset1, offset2, 0));
            if (debugCompare) {
                System.out.print(stringTable[19] + counts.getMoved() + "\n");
                if (counts.getMoved() > 0) {
                    System.out.println(stringTable[18] + counts.getDeleted() +
                            stringTable[9] + (counts.getLeftCount() - 1) + stringTable[28] +
                            counts.getInserted() + stringTable[9] + (counts.getRightCount() - 1));
                    for (int i = 0; i < counts.getMoved(); ++i) {
                        DiffNode n1 = r1.getNode(counts.getDeleted() + i);
                        DiffNode n2 = r2.getNode(counts.getInserted() + i);
                        System.out.println(stringTable[26] + n1.resolveKey(n1) +
                                (n1.isText() ? "" + n1.toString() + "" : "") +
                                stringTable[11] + n2.resolveKey(n2) +
                                (n2.isText() ? "" + n2.toString() + "" : ""));
                        if (controlFlag)
                            break;
                    }
                }
            }
        }
        // StrictMatcher runs only while no earlier matcher aligned anything, and IdMatcher below
        // is the last fallback.
        if ((counts==null || counts.getMoved() == 0)) {
            matcher = new StrictMatcher();
            useNoPeer = false;
            counts = align(r1, offset1, r2, offset2, (NodeMatcher) matcher,
                    new ChangeCounts(0, offset1, offset2, 0));
            if (debugCompare) {
                System.out.print(stringTable[13] + counts.getMoved() + "\n");
                if (counts.getMoved() > 0) {
                    System.out.println(stringTable[18] + counts.getDeleted() +
                            stringTable[9] + (counts.getLeftCount() - 1) + stringTable[28] +
                            counts.getInserted() + stringTable[9] + (counts.getRightCount() - 1));
                    for (int i = 0; i < counts.getMoved(); ++i) {
                        DiffNode n1 = r1.getNode(counts.getDeleted() + i);
                        DiffNode n2 = r2.getNode(counts.getInserted() + i);
                        System.out.println(stringTable[26] + n1.resolveKey(n1) +
                                (n1.isText() ? "" + n1.toString() + "" : "") +
                                stringTable[11] + n2.resolveKey(n2) +
                                (n2.isText() ? "" + n2.toString() + "" : ""));
                        if (controlFlag)
                            break;
                    }
                }
            }
        }
        if ((counts == null || counts.getMoved() == 0)) {
            matcher = new IdMatcher();
            useNoPeer = false;
            counts = align(r1, offset1, r2, offset2, (NodeMatcher) matcher, new ChangeCounts(0, offset1, offset2, 0));
            if (debugCompare) {
                System.out.print(stringTable[27] + counts.getMoved() + "\n");
                if (counts.getMoved() > 0) {
                    System.out.println(stringTable[18] + counts.getDeleted() +
                            stringTable[9] + (counts.getLeftCount() - 1) + stringTable[28] +
                            counts.getInserted() + stringTable[9] + (counts.getRightCount() - 1));
                    for (int i = 0; i < counts.getMoved(); ++i) {
                        DiffNode n1 = r1.getNode(counts.getDeleted() + i);
                        DiffNode n2 = r2.getNode(counts.getInserted() + i);
                        System.out.println(stringTable[26] + n1.resolveKey(n1) +
                                (n1.isText() ? "" + n1.toString() + "" : "") +
                                stringTable[11] + n2.resolveKey(n2) +
                                (n2.isText() ? "" + n2.toString() + "" : ""));
                        if (controlFlag)
                            break;
                    }
                }
            }
        }
        // counts gives the run's start in each range (getDeleted, getInserted), its length
        // (getMoved), and the index just past it in each range (getLeftCount, getRightCount).
        // Subtracting the range starts gives the prefix lengths.
        if (counts.getMoved() != 0) {
            left = counts.getDeleted() - r1.getStart();
            right = counts.getInserted() - r2.getStart();
        } else {
            // nothing aligned: compare position by position, then emit the leftovers
            int pivot = r1.getSpan() <= r2.getSpan() ? r1.getSpan() : r2.getSpan();
            // Example: spans 3 and 5. The first three positions are compared pairwise, and the two
            // extra r2 items are written one-sided with MODE_FIRST.
            for (int i = 0; i < pivot; ++i) {
                ContentDiffer.compareNodes(ctx, r1.getNode(i + r1.getStart()), r2.getNode(i +
                        r2.getStart()), output);
                if (controlFlag)
                    break;
            }
            if (pivot < r1.getSpan()) {
                for (int i = pivot; i < r1.getSpan(); ++i) {
                    emitItem(XmlDiffTraversal.MODE_NONE, r1.getNode(i + r1.getStart()), output, XmlDiffTraversal.MODE_SECOND);
                    if (controlFlag)
                        break;
                }
            }
            if (pivot < r2.getSpan()) {
                for (int i = pivot; i < r2.getSpan(); ++i) {
                    emitItem(XmlDiffTraversal.MODE_FIRST, r2.getNode(i + r2.getStart()), output, XmlDiffTraversal.MODE_FIRST);
                    if (controlFlag)
                        break;
                }
            }
            return;
        }
        // A prefix present on both sides may still contain matches, so it is diffed again as a
        // pair of slices. A prefix on one side only is written out one-sided.
        if (left > 0 && right > 0) {
            Sequence r3 = new NodeSlice(r1, r1.getStart(), left);
            Sequence r4 = new NodeSlice(r2, r2.getStart(), right);
            diffRanges(ctx, r3, r4, p1, p2, encouragePairs, output);
        } else if (left > 0) {
            for (int i = 0; i < left; ++i) {
                emitItem(XmlDiffTraversal.MODE_NONE, r1.getNode(i + r1.getStart()), output, XmlDiffTraversal.MODE_SECOND);
                if (controlFlag)
                    break;
            }
        } else if (right > 0) {
            for (int i = 0; i < right; ++i) {
                emitItem(XmlDiffTraversal.MODE_FIRST, r2.getNode(i + r2.getStart()), output, XmlDiffTraversal.MODE_FIRST);
                if (controlFlag)
                    break;
            }
        }
        if (useNoPeer) {
            for (int i = 0; i < counts.getMoved(); ++i) {
                emitItem(XmlDiffTraversal.MODE_NONE, r1.getNode(counts.getDeleted() + i), output,
                        XmlDiffTraversal.MODE_NONE);
                if (controlFlag)
                    break;
            }
        } else {
            // Each aligned pair is tested with sameItem, all flags off. Equal items are written
            // once from r1 with MODE_NONE, and unequal ones go to ContentDiffer.compareNodes for a
            // nested diff.
            for (int i = 0; i < counts.getMoved(); ++i) {
                boolean itemMatch = sameItem(false, false, false, r1.getNode(counts.getDeleted() + i), r2.getNode(
                        counts.getInserted() + i));
                if (controlFlag)
                    break;
                if (itemMatch)
                {
                    emitItem(XmlDiffTraversal.MODE_NONE, r1.getNode(counts.getDeleted() + i), output,
                            XmlDiffTraversal.MODE_NONE);
                    if (controlFlag)
                        ContentDiffer.compareNodes(ctx,
                                r1.getNode(counts.getDeleted() + i),
                                r2.getNode(counts.getInserted() + i), output);
                } else ContentDiffer.compareNodes(ctx,
                            r1.getNode(counts.getDeleted() + i),
                            r2.getNode(counts.getInserted() + i), output);
                if (controlFlag)
                    break;

            }
        }
        // Tail lengths after the run. Example: r1 ending at 5 with getLeftCount 4 gives one
        // leftover item starting at index 4, and each side's tail starts at its own past-the-run
        // index.
        left = r1.getEnd() - counts.getLeftCount();
        right = r2.getEnd() - counts.getRightCount();
        if (left > 0 || right > 0) {
            offset1 = counts.getLeftCount();
            offset2 = counts.getRightCount();
            if (left > 0 && right > 0) {
                Sequence r3 = new NodeSlice(r1, offset1, left);
                Sequence r4 = new NodeSlice(r2, offset2, right);
                diffRanges(ctx, r3, r4, p1, p2, encouragePairs, output);
            } else if (left > 0) {
                for (int i = 0; i < left; ++i) {
                    emitItem(XmlDiffTraversal.MODE_NONE, r1.getNode(i + offset1), output, XmlDiffTraversal.MODE_SECOND);
                    if (controlFlag)
                        break;
                }
            } else {
                for (int i = 0; i < right; ++i) {
                    emitItem(XmlDiffTraversal.MODE_FIRST, r2.getNode(i + offset2), output, XmlDiffTraversal.MODE_FIRST);
                    if (controlFlag)
                        break;
                }
            }
        }
    }

    /**
     * Runs the same alignment without a matcher and increments the tally for each aligned pair. It
     * then recurses on prefix and suffix, but only when both sides of that slice are non-empty,
     * because a one-sided slice cannot yield a pair. Slices are built as DiffSequence views over
     * r1 and r2 with explicit start and length.
     */
    private static void countMatches(DiffSequence r1, DiffSequence r2, Map tally) {
        boolean controlFlag = ComparisonContext.enabled;
        boolean debug2 = Boolean.getBoolean(stringTable[4]);
        int offset1 = r1.getStart();
        int offset2 = r2.getStart();
        Object matcher = null;
        ChangeCounts counts = align(r1, offset1, r2, offset2, (NodeMatcher) matcher,
                new ChangeCounts(0, offset1, offset2, 0));

        if (counts.getMoved() == 0)
            return;
        int left = counts.getDeleted();
        int right = counts.getInserted();
        if (debug2)
            System.out.println(stringTable[32] + left + stringTable[33] + right + stringTable[31] + counts.getMoved());
        for (int i = 0; i < counts.getMoved(); ++i) {
            NodePair nlist = new NodePair((Node) r1.getNode(left + i), (Node) r2.getNode(
                    right + i));
            // Lookup relies on NodePair equality and hashing. An equal pair found again increments
            // its count instead of adding an entry.
            boolean exists = tally.containsKey(nlist);
            if (controlFlag)
                break;
            Integer rank;
            if (exists) {
                rank = (Integer) tally.get(nlist);
                rank = new Integer(rank.intValue() + 1);
                tally.put(nlist, rank);
            } else
                tally.put(nlist, new Integer(1));
        }
        left = counts.getDeleted() - r1.getStart();
        right = counts.getInserted() - r2.getStart();
        if (left > 0 && right > 0) {
            DiffSequence r3 = new DiffSequence(r1.getStart(), left, r1);
            DiffSequence r4 = new DiffSequence(r2.getStart(), right, r2);
            countMatches(r3, r4, tally);
        }
        left = r1.getEnd() - counts.getLeftCount();
        right = r2.getEnd() - counts.getRightCount();
        if (left > 0 && right > 0) {
            DiffSequence r3 = new DiffSequence(counts.getLeftCount(), left, r1);
            DiffSequence r4 = new DiffSequence(counts.getRightCount(), right, r2);
            countMatches(r3, r4, tally);
        }
    }

    /**
     * Copies each pair's count into its rank and orders the pairs through a TreeSet. A TreeSet
     * keeps only one of any pairs that compare as equal. The pairs are then taken greedily in that
     * order, keeping a pair only if neither node is already used. The result pairs each node with
     * at most one partner.
     */
    private static Set selectUnique(Map p2) {
        boolean controlFlag = ComparisonContext.enabled;
        boolean debug2 = Boolean.getBoolean(stringTable[4]);
        if (debug2)
            System.out.println(stringTable[3] + p2);
        SortedSet l3 = new TreeSet();
        Set rc = new HashSet();
        for (NodePair item : (Set<NodePair>) p2.keySet()) {
            Integer rank = (Integer) p2.get(item);
            item.setRank(rank.intValue());
            l3.add(item);
            if (controlFlag)
                break;
        }
        Set first = new HashSet();
        Set second = new HashSet();
        Iterator i2 = l3.iterator();
        boolean remove;
        while (true) {
            if (i2.hasNext()) {
                NodePair item = (NodePair) i2.next();

                // Greedy example: in order (A,X), (A,Y), (B,X), only (A,X) is kept, because A and
                // X are both taken afterwards.
                remove = first.contains(item.getFirst());
                if (controlFlag)
                    break;
                if (!remove)
                    if (second.contains(item.getSecond()))
                        remove = true;
                if (!remove) {
                    first.add(item.getFirst());
                    second.add(item.getSecond());
                    rc.add(item);
                }
                continue;
            }

            // remove is reused to carry the debug flag out of the loop. The result set is printed
            // only when debugging is on.
            remove = debug2;
            break;
        }
        if (remove)
            System.out.println(stringTable[2] + rc);
        return rc;
    }

    /**
     * Every alignment in this class goes through this one delegate to
     * MyersDiffAlgorithm.diffSequences. The callers read the returned counts as one aligned run.
     */
    protected static ChangeCounts align(Sequence r1, int offset1, Sequence r2, int offset2, NodeMatcher matcher, ChangeCounts counts) {
        return MyersDiffAlgorithm.diffSequences(r1, offset1, r2, offset2, matcher, counts);
    }

    /**
     * For text nodes, MODE_FIRST writes a pair with only the right item, MODE_SECOND a pair with
     * only the left item, and other modes a plain item. For elements, the same modes map to
     * addAttribute, setAttribute and insertAttribute, each given side. With controlFlag false,
     * exactly one write happens.
     */
    public static void emitItem(int side, DiffNode node, XmlWriter output, int mode) throws ProcessingException {
        boolean controlFlag = ComparisonContext.enabled;
        if (node.isText()) {
            if (mode == XmlDiffTraversal.MODE_FIRST) {
                output.writeItemPair(null, (TextNode) node);
                if (!controlFlag)
                    return;
            }
            if (mode == XmlDiffTraversal.MODE_SECOND) {
                output.writeItemPair((TextNode) node, null);
                if (!controlFlag)
                    return;
            }
            output.writeItem((TextNode) node);
            if (!controlFlag)
                return;
        }
        if (mode == XmlDiffTraversal.MODE_FIRST) {
            output.addAttribute(side, (Node) node);
            if (!controlFlag)
                return;
        }
        if (mode == XmlDiffTraversal.MODE_SECOND) {
           output.setAttribute(side, (Node) node);
           if (!controlFlag)
                return;
        }
        output.insertAttribute(side, (Node) node);
    }

    /**
     * Built once at class load by passing each literal through toCharArray and then decodeString.
     * Callers use fixed indexes, so inserting or reordering an entry changes the meaning of every
     * later index.
     */
    private static final String[] stringTable = new String[] {
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray(""))
        };

    /**
     * String.toCharArray returns a new array, so decodeString can change it in place. Only a
     * one-character array has its low bit flipped first; other lengths pass through unchanged.
     */
    private static char[] toCharArray(String v) {
        char[] arr = v.toCharArray();
        if (arr.length == 1)
        {
            arr[0] = (char) (arr[0] ^ 1);
        }
        return arr;
    }

    // Reverses the XOR encoding of a string constant, cycling through a five-value key.
    private static String decodeString(char[] a) {
        int number = a.length;
        int mask;
        for (int counter = 0, max = number; counter < max; counter++) {
            // The key repeats every five characters, so positions 0, 5 and 10 use the same mask.
            switch (counter % 5) {
                case 0:
                    mask = 79;
                    break;
                case 1:
                    mask = 22;
                    break;
                case 2:
                    mask = 74;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 1;
                    break;
            }
            a[counter] = (char) (a[counter] ^ mask);
        }
        // intern returns the canonical instance, so equal table entries share a single String
        // object.
        return (new String(a)).intern();
    }
}
