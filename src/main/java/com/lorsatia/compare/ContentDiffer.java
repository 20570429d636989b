/*
 * Compares a left and a right XML tree and writes the outcome through an XmlWriter.
 * compareElements and compareNodes handle single pairs: they check contents and two declarations,
 * then either descend through XmlDiffTraversal or let the writer record the difference.
 * compareChildLists and compareChildListsAlt walk the two nodes' attribute lists with separate
 * cursors and pick an action for each incoming entry from its type name or a declaration value.
 * Failures are passed to context.output.error and then thrown, which stops the walk. The methods
 * are static and share only the string table built at class load.
 */
package com.lorsatia.compare;

import com.lorsatia.api.NodeMismatchException;
import com.lorsatia.api.ProcessingException;
import com.lorsatia.api.DocumentPairException;
import com.lorsatia.api.WrappedSourceException;
import com.lorsatia.api.SourceValueException;
import com.lorsatia.api.ComparisonException;
import com.lorsatia.api.UnmatchedNodeException;
import com.lorsatia.api.TextMismatchException;

import java.util.Iterator;
import java.util.List;

/**
 * Compares pairs of nodes and their child lists, writing the
 * result to an XmlWriter
 */
public class ContentDiffer {
  public static boolean active;

  /**
   * Table of strings, each built once at class load by passing a literal through toChars and then
   * xorDecode; the methods read it by position for tag, declaration and type names.
   */
  private static final String[] strings = new String[] {
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars("")),
    xorDecode(toChars(""))};

  /**
   * Process the children of a node, recursing down through the tree
   * @param context the context
   * @param node the parent node
   */
  public static void processChildren(ComparisonContext context, Node node)
    throws ProcessingException {
    // Each child goes to XmlDiffTraversal.visitTree with the same context; the unchecked cast
    // needs every element of the child list to be a Node, or iteration fails with a
    // ClassCastException.
    for (Node child:(List<Node>) node.getChildren()) {
      XmlDiffTraversal.visitTree(context, child);
    }
  }

  /**
   * Compare two element nodes, their attributes and children
   * @param context the context
   * @param nodeLeft the left node
   * @param nodeRight the right node
   */
  public static void compareElements(ComparisonContext context, Node nodeLeft, Node nodeRight, 
      XmlWriter xmlWriter) throws ProcessingException { 
    // The left node is added before anything else so the tag and all later output nest inside it;
    // closeElement at the end pairs with this call.
    xmlWriter.addElement(nodeLeft);
    // Which of two tag names is started depends only on whether the options carry a label.
    if (context.options.hasLabel()) {
      xmlWriter.startTag(strings[10]);
    } else {
      xmlWriter.startTag(strings[9]);
    }
    // With equal contents only the left side is written, either every item when reporting or just
    // its strings[0] declaration if it exists; unequal contents go to ModelComparer.diffElements.
    if (ModelComparer.isSameContent(false, false, nodeLeft, nodeRight)) {
      if (context.options.isReporting()) {
        ModelComparer.emitEach(nodeLeft, xmlWriter);
      } else {
        ElementInfo info = nodeLeft.findDeclaration(strings[0]);
        if (info != null) {
          xmlWriter.addDeclaration(info);
        }
      }
    } else {
      ModelComparer.diffElements(context, nodeLeft, nodeRight, xmlWriter);
    }
    // Child ranges are diffed whichever branch ran above, always after the element-level output,
    // with null for the extra argument.
    XmlDiffTraversal.diffRanges(context, new NodeSlice(nodeLeft), new NodeSlice(nodeRight), nodeLeft, nodeRight, null, xmlWriter);
    xmlWriter.closeElement();
  }

  /**
   * Test if two nodes have the same content and matching filtered attributes
   * @param left the left node
   * @param right the right node
   */
  public static boolean childrenMatch(boolean includeSystemAttributes, boolean actual, boolean merge, Node left, Node right) {
    // Attributes are compared only once contents match, and the filter flag decides whether system
    // attributes are kept on both sides.
    if (ModelComparer.isSameContent(actual, merge, left, right)) {
      List attributesLeft = left.getAttributesFiltered(includeSystemAttributes);
      List attributesRight = right.getAttributesFiltered(includeSystemAttributes);
      // Equal sizes let both iterators advance together, so entriesRight.next never runs past its
      // end; unequal sizes fall through to false.
      if (attributesLeft.size() == attributesRight.size()) {
        Iterator entriesLeft = attributesLeft.iterator();
        Iterator entriesRight = attributesRight.iterator();
        while (entriesLeft.hasNext()) {
          // Attributes are paired by position, not by name, and the first pair that sameItem
          // rejects ends the test.
          if (!XmlDiffTraversal.sameItem(includeSystemAttributes, actual, false, (DiffNode) entriesLeft.next(), (DiffNode) entriesRight.next())) {
            return false;
          }
        }
        // Reached when every pair passed, which includes two empty attribute lists.
        return true;
      }
    }
    return false;
  }


  /**
   * Compare two nodes (using context information)
   * @param context the comparison context
   * @param nodeLeft the left node
   * @param nodeRight the right node
   */
  public static void compareNodes(ComparisonContext context, DiffNode nodeLeft, DiffNode nodeRight, XmlWriter xmlWriter) throws ProcessingException { 
    // Pairs that fail matches go to the writer's own compareNodes at the end; matched text nodes
    // are written as a pair with no further checks.
    if (nodeLeft.matches(nodeRight)){
      if (nodeLeft.isText()) {
        xmlWriter.writeItemPair((TextNode)nodeLeft, (TextNode)nodeRight);
        return;
      }
      Node left = (Node)nodeLeft;
      Node right = (Node)nodeRight;
      // The pair counts as same-class when both lack the strings[0] declaration, or when the left
      // one equals the right one; if only the left has it, the left's equals decides against null.
      ElementInfo infoLeft = left.findDeclaration(strings[0]);
      ElementInfo infoRight = right.findDeclaration(strings[0]);
      boolean sameClasses = false;
      if (infoLeft != null){
        sameClasses = infoLeft.equals(infoRight);
      } else if (infoRight == null) {
        sameClasses = true;
      }
      // The strings[1] declaration is tested the same way, and sameClasses is reset so it reflects
      // this second test alone.
      if (sameClasses) {
        ElementInfo keyLeft = left.findDeclaration(strings[1]);
        ElementInfo keyRight = right.findDeclaration(strings[1]);
        sameClasses = false;
        if (keyLeft != null){
          sameClasses = keyLeft.equals(keyRight);
          // A key mismatch is sent as a warning, not thrown; both nodes are normalized before the
          // exception is built and resolved after it is reported, and the pair then goes to the
          // writer instead of being traversed.
          if (!sameClasses){
            left.normalize();
            right.normalize();
            DocumentPairException exception = new DocumentPairException(left,right);
            context.output.warning(exception);
            left.resolve();
            right.resolve();
          }
        } else if (keyRight == null) {
          sameClasses = true;
        }
      }
      // Only pairs that pass both declaration tests are descended into.
      if (sameClasses) {
        XmlDiffTraversal.compareNodes(context, left, right, xmlWriter);
      } else {
        xmlWriter.compareNodes(nodeLeft,nodeRight);
      }
      return;
    }
    xmlWriter.compareNodes(nodeLeft,nodeRight);
  }

  /**
   * Compare two element lists
   * @param context the context
   * @param left the left node
   * @param right the right node
   */
  public static void compareChildLists(ComparisonContext context, Node left, Node right, boolean merge, XmlWriter xmlWriter) throws ProcessingException {
    // The left cursor walks the actual list and the right cursor the incoming one; the right
    // cursor moves once per loop pass, while the left moves only when an incoming entry uses up an
    // actual entry.
    int indexLeft = 0;
    int indexRight = 0;

    // Both nodes are normalized before their lists are read and resolved only at the end on normal
    // return; the element opened here is closed just before that.
    left.normalize();
    right.normalize();
    xmlWriter.addElement(left);

    // Declarations on either side are handled first by ModelComparer.processAdditions.
    if (left.hasDeclarations() || right.hasDeclarations()) {
      //
      // at least one comparison is with an empty element
      //
      ModelComparer.processAdditions(context, left, right, merge, xmlWriter);
    }

    List actual = left.getAttributes();
    List incoming = right.getAttributes();
    // With nothing incoming, every actual entry is copied through with writer mode 0 and the loop
    // below is skipped.
    if (incoming.size()==0) {
      for (; indexLeft < actual.size(); indexLeft++) {
        xmlWriter.writeNode(0,(DiffNode)actual.get(indexLeft));
      }
    } else {
      while (indexRight < incoming.size() && indexLeft < actual.size()) {
        // An incoming text entry must face an actual text entry that equals it; any other case is
        // reported and thrown.
        if (((DiffNode)incoming.get(indexRight)).isText()) {
          if (((DiffNode)actual.get(indexLeft)).isText()) {
            if (actual.get(indexLeft).equals(incoming.get(indexRight))) {
              xmlWriter.writeItem((TextNode)actual.get(indexLeft));
              indexLeft++;
            } else {
              TextMismatchException exception = new TextMismatchException((DiffNode)actual.get(indexLeft), (DiffNode)incoming.get(indexRight));
              context.output.error(exception);
              throw exception;
            }
          } else {
            ComparisonException exception = new ComparisonException(ComparisonException.ERROR_LEVEL,(DiffNode)actual.get(indexLeft),(DiffNode)incoming.get(indexRight));
            context.output.error(exception);
            throw exception;
          }
        } else {
          Node nodeRight = (Node)incoming.get(indexRight);
          // An entry of type strings[6] either has its first text emitted without using a left
          // entry, when isEmptyAt holds, or is matched by key against the current left entry.
          if (nodeRight.getTypeName().equals(strings[6])) {
            if (XmlDiffTraversal.isEmptyAt(nodeRight, merge)) {
              XmlDiffTraversal.emitFirstText(nodeRight, merge, xmlWriter);
            } else {
              XmlDiffTraversal.matchKeyed(context, (DiffNode)actual.get(indexLeft), nodeRight, merge, xmlWriter);
              indexLeft++;
            }
          } else if (nodeRight.getTypeName().equals(strings[2])) {
            // Entries of type strings[2] always use up the current left entry through matchSingle.
            XmlDiffTraversal.matchSingle(context, (DiffNode)actual.get(indexLeft), nodeRight, merge, xmlWriter);
            indexLeft++;
          } else {
            // Other entries must carry a strings[5] declaration, since its value is read without a
            // null check; merge swaps which of strings[4] and strings[8] marks an insertion.
            String delta = nodeRight.findDeclaration(strings[5]).getValue();
            if (delta.equals((merge ? strings[8] : strings[4]))) {
              // An insertion is written with mode 1 and leaves the left cursor where it is.
              xmlWriter.writeNode(1,nodeRight);
            } else if (((DiffNode)actual.get(indexLeft)).isText()) {
              ComparisonException exception = new ComparisonException(ComparisonException.WARNING_LEVEL,(DiffNode)actual.get(indexLeft++),nodeRight);
              context.output.error(exception);
              throw exception;
            } else if (nodeRight.matches((DiffNode)actual.get(indexLeft))) {
              // For a matching left entry: strings[7] copies it through; the merge-dependent value
              // only requires childrenMatch and writes nothing; strings[3] writes a sequence;
              // anything else recurses. Each of these paths then advances the left cursor by one.
              if (delta.equals(strings[7])) {
                xmlWriter.writeNode(0,(DiffNode)actual.get(indexLeft));
              } else {
                if (delta.equals((merge ? strings[4] : strings[8]))) {
                  if (!childrenMatch(false,false,true,(Node)actual.get(indexLeft),nodeRight)) {
                    NodeMismatchException exception = new NodeMismatchException((DiffNode)actual.get(indexLeft++),nodeRight);
                    context.output.error(exception);
                    throw exception;
                  }
                } else {
                  if (delta.equals(strings[3])) {
                    TreeMerger.writeSequence(context, (Node)actual.get(indexLeft),nodeRight,merge,xmlWriter);
                  } else {
                    compareChildLists(context, (Node)actual.get(indexLeft),nodeRight,merge,xmlWriter);
                  }
                }
              }
              indexLeft++;
            } else if (((Node)incoming.get(indexRight)).getTypeName().equals(strings[2])) {
              XmlDiffTraversal.matchSingle(context, (DiffNode)actual.get(indexLeft++), (Node)incoming.get(indexRight), merge, xmlWriter);
            } else {
              // Any other left entry that does not match is reported and thrown at info level.
              ComparisonException exception = new ComparisonException(ComparisonException.INFO_LEVEL,(DiffNode)actual.get(indexLeft++),(Node)incoming.get(indexRight));
              context.output.error(exception);
              throw exception;
            }
          }
        }
        indexRight++;
      }
      // Every actual entry must be used up by the incoming list; for example, 3 actual and 2
      // incoming entries that each use one leave indexLeft at 2 and throw.
      if (indexLeft < actual.size()) {
        UnmatchedNodeException exception = new UnmatchedNodeException((DiffNode)actual.get(indexLeft));
        context.output.error(exception);
        throw exception;
      } 
      // Trailing incoming entries with no left counterpart may only be insertions or keyed
      // entries; anything else throws SourceValueException.
      if (indexRight < incoming.size()) {
        while (indexRight < incoming.size()) {
          Node nodeRight = (Node)incoming.get(indexRight);
          if (nodeRight.matchesPair(strings[5], (merge ? strings[8] : strings[4]))) {
            xmlWriter.writeNode(1,nodeRight);
          } else {
            if (nodeRight.getTypeName().equals(strings[2]) || nodeRight.getTypeName().equals(strings[6])) {
              List keyParts = nodeRight.getChildren();
              Node oldKey;
              Node newKey;
              // A keyed entry needs at least two children, and merge decides their order: index 0
              // is the new key when merging and the old key otherwise.
              if (merge) {
                newKey = (Node)keyParts.get(0);
                oldKey = (Node)keyParts.get(1);
              } else {
                oldKey = (Node)keyParts.get(0);
                newKey = (Node)keyParts.get(1);
              }
              // A new key with depth above zero is rejected; otherwise the old key's first
              // attribute is written in insert mode, so the old key needs at least one attribute.
              if (newKey.getDepth() > 0) {
                nodeRight.normalize();
                WrappedSourceException exception = new WrappedSourceException(newKey);
                context.output.error(exception);
                throw exception;
              }
              xmlWriter.writeNode(1,(DiffNode)oldKey.getAttributes().get(0));
            } else {
              SourceValueException exception = new SourceValueException(nodeRight);
              context.output.error(exception);
              throw exception;
            }
          }
          indexRight++;
        }
      }
    }
    xmlWriter.closeElement();
    left.resolve();
    right.resolve();
  }

  /**
   * Compare two element lists
   * @param context the context
   * @param left the left node
   * @param right the right node
   */
  public static void compareChildListsAlt(ComparisonContext context, Node left, Node right, boolean merge, XmlWriter xmlWriter) throws ProcessingException {
    // Uses the same cursor scheme as compareChildLists, but declarations go to mergeChildren,
    // strings[15] entries use isBlankValue, emitTextChild and matchLast, and the sequence path is
    // chosen by a declaration value.
    int indexLeft = 0;
    int indexRight = 0;

    left.normalize();
    right.normalize();
    xmlWriter.addElement(left);

    if (left.hasDeclarations() || right.hasDeclarations()) {
      //
      // at least one comparison is with an empty element
      //
      ModelComparer.mergeChildren(context, left, right, merge, xmlWriter);
    }

    List actual = left.getAttributes();
    List incoming = right.getAttributes();
    if (incoming.size()==0) {
      for (; indexLeft < actual.size(); indexLeft++) {
        xmlWriter.writeNode(0,(DiffNode)actual.get(indexLeft));
      }
    } else {
      while (indexRight < incoming.size() && indexLeft < actual.size()) {
        if (((DiffNode)incoming.get(indexRight)).isText()) {
          if (((DiffNode)actual.get(indexLeft)).isText()) {
            if (actual.get(indexLeft).equals(incoming.get(indexRight))) {
              xmlWriter.writeItem((TextNode)actual.get(indexLeft));
              indexLeft++;
            } else {
              TextMismatchException exception = new TextMismatchException((DiffNode)actual.get(indexLeft), (DiffNode)incoming.get(indexRight));
              context.output.error(exception);
              throw exception;
            }
          } else {
            ComparisonException exception = new ComparisonException(ComparisonException.ERROR_LEVEL,(DiffNode)actual.get(indexLeft),(DiffNode)incoming.get(indexRight));
            context.output.error(exception);
            throw exception;
          }
        } else {
          Node nodeRight = (Node)incoming.get(indexRight);
          if (nodeRight.getTypeName().equals(strings[15])) {
            if (XmlDiffTraversal.isBlankValue(nodeRight, merge)) {
              XmlDiffTraversal.emitTextChild(nodeRight, merge, xmlWriter);
            } else {
              XmlDiffTraversal.matchLast(context, (DiffNode)actual.get(indexLeft), nodeRight, merge, xmlWriter);
              indexLeft++;
            }
          } else if (!nodeRight.getTypeName().equals(strings[12])) {
            // The strings[14] declaration must be present, since its value is read without a null
            // check.
            String delta = nodeRight.findDeclaration(strings[14]).getValue();
            if (delta.equals((merge ? "" : ""))) {
              xmlWriter.writeNode(1,nodeRight);
            } else {
              if (((DiffNode)actual.get(indexLeft)).isText()) {
                ComparisonException exception = new ComparisonException(ComparisonException.WARNING_LEVEL,(DiffNode)actual.get(indexLeft++),nodeRight);
                context.output.error(exception);
                throw exception;
              } else {
                if (nodeRight.matches((DiffNode)actual.get(indexLeft))) {
                  if (delta.equals(strings[13])) {
                    xmlWriter.writeNode(0,(DiffNode)actual.get(indexLeft));
                  } else {
                    if (delta.equals((merge ? "" : ""))) {
                      if (!childrenMatch(false,false,true,(Node)actual.get(indexLeft),nodeRight)) {
                        NodeMismatchException exception = new NodeMismatchException((DiffNode)actual.get(indexLeft++),nodeRight);
                        context.output.error(exception);
                        throw exception;
                      }
                    } else {
                      // TreeMerger writes the sequence only when the strings[1] declaration exists
                      // and holds strings[11]; otherwise this method recurses on the pair.
                      ElementInfo keyInfo = nodeRight.findDeclaration(strings[1]);
                      if (keyInfo != null && keyInfo.getValue().equals(strings[11])) {
                        TreeMerger.writeSequenceAlt(context, (Node)actual.get(indexLeft),nodeRight,merge,xmlWriter);
                      } else {
                        compareChildListsAlt(context, (Node)actual.get(indexLeft),nodeRight,merge,xmlWriter);
                      }
                    }
                  }
                  indexLeft++;
                } else if (!((Node)incoming.get(indexRight)).getTypeName().equals(strings[12])) {
                  ComparisonException exception = new ComparisonException(ComparisonException.INFO_LEVEL,(DiffNode)actual.get(indexLeft++),(Node)incoming.get(indexRight));
                  context.output.error(exception);
                  throw exception;
                }
              }
            }
          }
        }
        indexRight++;
      }
      // As in compareChildLists, any actual entry left unused after the loop is an error.
      if (indexLeft < actual.size()) {
        UnmatchedNodeException exception = new UnmatchedNodeException((DiffNode)actual.get(indexLeft));
        context.output.error(exception);
        throw exception;
      } 
      if (indexRight < incoming.size()) {
        while (indexRight < incoming.size()) {
          Node deltaNode = (Node)incoming.get(indexRight);
          // nodes of this type are skipped
          if (!deltaNode.getTypeName().equals(strings[12])) {
            if (deltaNode.getTypeName().equals(strings[15])) {
              List keyParts = deltaNode.getChildren();
              Node newKey = null;
              Node oldKey = null;
              // Key children are sorted by their strings[14] value, not by position, and when
              // several qualify the last one wins.
              for (Node child:(List<Node>) keyParts) {
                String delta = child.findDeclaration(strings[14]).getValue();
                if (delta.equals((merge ? "" : ""))) {
                  oldKey = child;
                } else if (delta.equals((merge ? "" : ""))) {
                  newKey = child;
                }
              }
              // A missing new key is allowed, but oldKey is read without a null check, so a keyed
              // entry needs a child sorted as the old key.
              if (newKey != null && newKey.getDepth() > 0) {
                deltaNode.normalize();
                WrappedSourceException exception = new WrappedSourceException(newKey);
                context.output.error(exception);
                throw exception;
              }
              xmlWriter.writeNode(1,(DiffNode)oldKey.getAttributes().get(0));
            } else {
              // Non-keyed trailing entries must carry the insertion pair, or they are thrown as
              // source value errors.
              if (deltaNode.matchesPair(strings[14], (merge ? "" : ""))) {
                xmlWriter.writeNode(1,deltaNode);
              } else {
                SourceValueException exception = new SourceValueException(deltaNode);
                context.output.error(exception);
                throw exception;
              }
            }
          }
          indexRight++;
        }
      }
    }
    xmlWriter.closeElement();
    left.resolve();
    right.resolve();
  }

  private static char[] toChars(String s) {
    // toCharArray gives a fresh array, so xorDecode can change it in place; a one-character input
    // also has its character XORed with 7 first.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 7;
    }
    return chars;
  }

  // XOR each character with a key cycling over five values
  private static String xorDecode(char[] chars) {
    // The position modulo 5 picks the key, so index 7 gives 7 % 5 = 2 and uses case 2; the result
    // is interned, so equal decoded strings share one instance.
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 102;
          break;
        case 1:
          key = 18;
          break;
        case 2:
          key = 6;
          break;
        case 3:
          key = 19;
          break;
        default:
          key = 7;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
