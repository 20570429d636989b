/*
 * Compares and merges two node trees and writes the result through an XmlWriter. verifyChildren
 * checks key uniqueness and child count, recursing through XmlDiffTraversal.visitTree.
 * childrenMatch tests order-insensitive equivalence of two nodes' children. writeDelta emits a
 * difference element by pairing children of two sources. writeSequence and writeSequenceAlt walk
 * the children of b, dispatching on a mode declaration on each child. Both methods set a's matched
 * entries to null in the list getChildren returns, so whatever is left can be written as deletions
 * afterwards.
 */
package com.lorsatia.compare;

import com.lorsatia.api.AmbiguousMatchException;
import com.lorsatia.api.ChildCountException;
import com.lorsatia.api.DuplicateKeyException;
import com.lorsatia.api.MatchConflictException;
import com.lorsatia.api.MissingNodeException;
import com.lorsatia.api.ProcessingException;
import com.lorsatia.api.SingleSourceException;

import java.util.Iterator;
import java.util.List;

public class TreeMerger {
   
   /**
    * Names used for declaration lookups, tag names and mode values, referenced below by index 0 to
    * 10. Each entry is built once at class load by passing it through encodeStrings and then
    * decodeStrings.
    */
   private static final String[] strings = new String[] {
      decodeStrings(encodeStrings("")),
      decodeStrings(encodeStrings("")),
      decodeStrings(encodeStrings("")),
      decodeStrings(encodeStrings("")),
      decodeStrings(encodeStrings("")),
      decodeStrings(encodeStrings("")),
      decodeStrings(encodeStrings("")),
      decodeStrings(encodeStrings("")),
      decodeStrings(encodeStrings("")),
      decodeStrings(encodeStrings("")),
      decodeStrings(encodeStrings("")),
	};
	
   /**
    * For each child that declares the key named by strings[0], compareValues locates the child
    * owning that key and type. If that position differs from the child's own, for example 0 while
    * checking child 2, two children share the key.
    */
   public static void verifyChildren(ComparisonContext context, Node element) throws ProcessingException {
      List children = element.getChildren();
      
      for (int i = 0; i < children.size(); i++)  {
         Node child = (Node) children.get(i);
         ElementInfo keyAttr = child.findDeclaration(strings[0]);
         // If key specified, check to see it is unique.
         if (keyAttr != null) {
            int index = element.compareValues(keyAttr.getValue(), child.getTypeName());
            if (index != i) {
               // Repeats the lookup to fetch the clashing child for the exception.
               Node duplicateChild = (Node) children.get(element.compareValues(keyAttr.getValue(), child.getTypeName()));
               DuplicateKeyException dke =
                  new DuplicateKeyException(element.getPath(), keyAttr.getValue(), child.resolveKey(child), duplicateChild.resolveKey(duplicateChild));
               // The error is reported to the context output before it is thrown, so it reaches
               // both the output and the caller.
               context.getOutput().error(dke);
               throw dke;
            }
         }
         XmlDiffTraversal.visitTree(context, child);
      }
      
      // Runs only after every child has passed the key check and been visited. The list size must
      // then equal element.getDepth().
      if (children.size() != element.getDepth()) {
         ChildCountException cce = new ChildCountException(element.getPath());
         context.getOutput().error(cce);
         throw cce;
      }
   }

   /**
    * Checks the nodes' own content first, then requires equal-sized filtered child lists. Each
    * child of a must then consume a distinct child of b under sameItem. Example: a has [x, y] and
    * b has [y, x]. x takes b's x and removes it, then y takes the remaining y.
    */
   public static boolean childrenMatch(boolean b, boolean isStartFile, boolean enablePartialWellFormedness, Node a, Node b2) {
      
      if (!ModelComparer.isSameContent(isStartFile, enablePartialWellFormedness, a, b2)) return false;
      List aFiltered = a.getChildrenFiltered(b);
      List bFiltered = b2.getChildrenFiltered(b);
      // With equal sizes, success means every child of b was consumed exactly once.
      if (aFiltered.size() != bFiltered.size()) {
         return false;
      }
      // Each child of a must match a distinct child of b; matched children of b are removed
      for (Iterator i1 = aFiltered.iterator(); i1.hasNext();) {
         DiffNode aw = (DiffNode) i1.next();
         boolean found = false;
         
         // The inner scan stops at the first match, and the matched entry is removed so it cannot
         // pair twice.
         for (Iterator i2 = bFiltered.iterator(); !found && i2.hasNext();) {
            DiffNode bw = (DiffNode) i2.next();
            found = XmlDiffTraversal.sameItem(b, isStartFile, false, aw, bw);
            if (found) i2.remove();
         }
         if (!found) return false;
      }
      return true;
   }

	 /**
	  * Opens an element for sourcea. It then writes either its attributes or an attribute diff,
	  * and pairs its children with those of sourceb. Keyed children are paired by key lookup, and
	  * others by the first compatible unmatched child. Identical pairs are only echoed in
	  * reporting mode, while differing pairs recurse through compareNodes. Unpaired children of
	  * each side are written last.
	  */
	 public static void writeDelta(ComparisonContext context, Node sourcea, Node sourceb, XmlWriter writer) throws ProcessingException  {
	    writer.addElement(sourcea);
	    
	    // With a label, the tag is strings[6], plus parameter strings[7]=strings[8] when not
	    // reporting. Without one, the tag is strings[2].
	    if (context.options.hasLabel()) {
	       writer.startTag(strings[6]);
	       if (!context.options.isReporting()) {
	          writer.setParameter(strings[7], strings[8]);
          }
	    } else {
	        writer.startTag(strings[2]);
	    }
	    
	    // When the content is identical, reporting mode emits everything. Otherwise only the key
	    // declaration is written.
	    if (ModelComparer.isSameContent(false, false, sourcea, sourceb)) {
	       if (context.options.isReporting()) {
	          ModelComparer.emitEach(sourcea, writer);
	       } else {
	          // If a key is present output it
	          ElementInfo keyAttr = sourcea.findDeclaration(strings[0]);
	          if (keyAttr != null) {
	             writer.addDeclaration(keyAttr);
	          }
	       }
      } else {
         ModelComparer.diffElements(context, sourcea, sourceb, writer);
      }
	    // Get the children lists
      List aChildren = sourcea.getChildren();
      List bChildren = sourceb.getChildren();
      
	    for (int i = 0; i < aChildren.size(); i++) {
	        Node aChild = (Node) aChildren.get(i);

	        if (aChild.matchesName(strings[0])) {
	           // Look for the child of b with the same key
	           int index = sourceb.compareValues(aChild.findDeclaration(strings[0]).getValue(), aChild.getTypeName());
	           if (index != -1) {
	              Node bChild = (Node) bChildren.get(index);
	              // If found compare the two and remove both from the lists
	              if (XmlDiffTraversal.sameItem(false, false, false, aChild, bChild)) {
	                 if (context.options.isReporting()) {
	                    writer.insertAttribute(0, aChild);
	                 }
	              } else {
	                 XmlDiffTraversal.compareNodes(context, aChild, bChild, writer);
	              }
	              // Both slots are set to null so the exact-match scan and the leftovers loops
	              // skip this pair.
	              aChildren.set(i, null);
	              bChildren.set(index, null);
	           }
	        } else {
	           // search for exact match
	           boolean found = false;
	           for (int j = 0;!found && j < bChildren.size(); j++) {
	              // If it has not already been matched
	              Node bChild = (Node) bChildren.get(j);
	              // Null entries in b are already paired. matches pre-filters candidates, then
	              // sameItem runs with its first flag set and the quiet option applied.
	              if (bChild != null && aChild.matches(bChild)) {
	                 found =
	                    XmlDiffTraversal.sameItem(true, ComparatorOptions.isQuiet(), false, aChild, bChild);
	                 if (found) {
	                    aChildren.set(i, null);
	                    bChildren.set(j, null);
	                    // A second, stricter sameItem decides whether the pair needs a recursive
	                    // diff or only an echo.
	                    if (!XmlDiffTraversal.sameItem(false, false, false, aChild, bChild)) {
	                       XmlDiffTraversal.compareNodes(context, aChild, bChild, writer);
	                    } else {
	                       if (context.options.isReporting()) writer.insertAttribute(0, aChild);
	                    }
                     }
                  }
               }
	        }
        }
        
      // Unmatched children of a, then unmatched children of b
      for (Iterator it = aChildren.iterator(); it.hasNext();) {
         Node item = (Node) it.next();
         // Leftovers from a are written with setAttribute at position 0, while those from b use
         // addAttribute at position 1.
         if (item != null) writer.setAttribute(0, item);
      }
      for (Iterator it = bChildren.iterator(); it.hasNext();) {
         Node item = (Node) it.next();
         if (item != null) writer.addAttribute(1, item);
      }
	    // Closes the element opened by addElement at the start.
	    writer.closeElement();
   }

   
	 /**
	  * Applies delta tree b to a. Both are normalized first and resolved only after the element
	  * closes. If b has no children, every child of a is written as a deletion. Otherwise the mode
	  * declaration on each child of b chooses the action. For additions the values strings[3] and
	  * strings[1] swap roles with isForward, as do the values compared in the last branch.
	  */
	 public static void writeSequence(ComparisonContext context, Node a, Node b, boolean isForward, XmlWriter writer) throws ProcessingException  {
	    a.normalize();   
	    b.normalize();
	    
	    writer.finish();
	    // Add the element (a)
	    writer.addElement(a);
	    ModelComparer.processAdditions(context, a, b, isForward, writer);
	   
	    List aChildren = a.getChildren();
	    List bChildren = b.getChildren();

	    // If source b has no children, iterate through all a children and write deletions
	    if (bChildren.size() == 0) {
	       for (Iterator it = aChildren.iterator(); it.hasNext();) {
	        DiffNode item = (DiffNode) it.next();
	          writer.writeNode(0, item);
	       }
	    } else {
         for (int i = 0; i < bChildren.size(); i++) {
            Node bChild = (Node) bChildren.get(i);
            // Every child of b must carry the mode declaration named by strings[5], since its
            // value is read unconditionally below.
            ElementInfo modeAttr = bChild.findDeclaration(strings[5]);
            ElementInfo keyAttr = bChild.findDeclaration(strings[0]);
            Node aChild = null;
            int index = -1;
            if (keyAttr != null) {
               index = a.compareValues(keyAttr.getValue(), bChild.getTypeName());
            }
            // If key attribute was specified find a match
            if (index != -1) {
               aChild = (Node) aChildren.get(index);
            } 
            // If an addition
            if (modeAttr.getValue().equals((isForward) ? strings[3] : strings[1])) {
               // An added child must not match an existing child by key.
               if (keyAttr != null && aChild != null) {
                  AmbiguousMatchException ame = new AmbiguousMatchException(bChild, aChild);
                  context.getOutput().error(ame);
                  throw ame;
               }
               writer.writeNode(1, bChild);
            } else if (modeAttr.getValue().equals(strings[4])) {
               if (keyAttr != null) {
            	   if (aChild == null) {
                     SingleSourceException sse = new SingleSourceException(bChild);
                     context.getOutput().error(sse);
                     throw sse;
            	   }
                  ContentDiffer.compareChildLists(context, aChild, bChild, isForward, writer);
                  // Marks the counterpart as consumed so the final loop does not write it as a
                  // deletion.
                  aChildren.set(index, null);
               } else {
                  MissingNodeException mne = new MissingNodeException(bChild);
                  context.getOutput().error(mne);
                  throw mne;
               }
            } else if (modeAttr.getValue().equals(strings[2])) {
               if (keyAttr != null) {
            	   if (aChild == null) {
	                  SingleSourceException sse = new SingleSourceException(bChild);
	                  context.getOutput().error(sse);
	                  throw sse;
            	   }
                  // Recurses with the same direction, so nested deltas are applied the same way.
                  writeSequence(context, aChild, bChild, isForward, writer);
                  aChildren.set(index, null);
               } else {
                  MissingNodeException mne = new MissingNodeException(bChild);
                  context.getOutput().error(mne);
                  throw mne;
               }
            } else if (modeAttr.getValue().equals((isForward) ? strings[1] : strings[3])) {
                if (keyAttr != null) {
                	if (aChild == null) {
 	                  SingleSourceException sse = new SingleSourceException(bChild);
	                  context.getOutput().error(sse);
	                  throw sse;
            	   }
                   // Compare the matched children - if content differs then throw an error.
                   if (XmlDiffTraversal.sameItem(false, false, true, aChild, bChild)) {
                      aChildren.set((index), null);
                   } else {
                      MatchConflictException mce = new MatchConflictException(bChild, aChild);
                      context.getOutput().error(mce);
                      throw mce;
                  }
                } else {
                   // Search for an exact node match.
                   boolean found = false;
                   // Finds the first unconsumed child of a equal to bChild. Example: with a
                   // children [p, q] and bChild equal to q, j stops at 1 and slot 1 becomes null,
                   // so q is neither matched again nor deleted.
                   int j = 0;
                   while (!found && j < aChildren.size()) {
                      Node aChild2 = (Node) aChildren.get(j);
                      found = (aChild2 != null) ? XmlDiffTraversal.sameItem(false, false, true, aChild2, bChild) : false;
                      if (!found) j++;
                   }
                   if (found) {
                      aChildren.set(j, null);
                   } else {
	                  SingleSourceException sse = new SingleSourceException(bChild);
		            	context.getOutput().error(sse);
			            throw sse;
                   }
                }
            }
         }
	       // Remaining a children are marked as deletion
	       for (Iterator it = aChildren.iterator(); it.hasNext();) {
	           Node item = (Node) it.next();
	           if (item != null) writer.writeNode(0, item);
	       }
	    }

	    writer.closeElement();
	    a.resolve();
	    b.resolve();
   }

   /**
    * Follows the same structure as writeSequence, with these differences. It reads the mode from
    * strings[9] and a second declaration from strings[7], and calls mergeChildren instead of
    * processAdditions. Children whose type is strings[10] are skipped. Mode strings[6] either
    * recurses or compares child lists, depending on the second declaration.
    */
   public static void writeSequenceAlt(ComparisonContext context, Node a, Node b, boolean isForward, XmlWriter writer) throws ProcessingException  {
		a.normalize();  
		b.normalize(); 

		writer.finish();     
		// Add the element (a)
		writer.addElement(a);
		ModelComparer.mergeChildren(context, a, b, isForward, writer);

		List aChildren = a.getChildren();
		List bChildren = b.getChildren();

		// If source b has no children, iterate through all a children and write deletions
		if (bChildren.size() == 0) {
			for (Iterator it = aChildren.iterator(); it.hasNext();) {
				DiffNode item = (DiffNode) it.next();
				writer.writeNode(0, item);
			}
		} else {
			for (int i = 0; i < bChildren.size(); i++) {
				Node bChild = (Node) bChildren.get(i);
				ElementInfo modeAttr = bChild.findDeclaration(strings[9]);
				ElementInfo attrMode = bChild.findDeclaration(strings[7]);
				ElementInfo keyAttr = bChild.findDeclaration(strings[0]);
				Node aChild = null;
				int index = -1;
				if (keyAttr != null) {
					index = a.compareValues(keyAttr.getValue(), bChild.getTypeName());
				}
				// If key attribute was specified find a match
				if (index != -1){
					aChild = (Node) aChildren.get(index);
				} 				
				// Skipped children consume nothing, so an a child sharing their key stays in the
				// list and is written as a deletion at the end.
				if (bChild.getTypeName().equals(strings[10])) {
					// nodes of this type are skipped
				} else if (modeAttr.getValue().equals((isForward) ? "" : "")) {
					// An added child must not match an existing child by key.
					if (keyAttr != null && aChild != null) {
						AmbiguousMatchException ame = new AmbiguousMatchException(bChild, aChild);
						context.getOutput().error(ame);
						throw ame;
					}					
					writer.writeNode(1, bChild);					

					// If modified
				} else if (modeAttr.getValue().equals(strings[6]) && attrMode != null && attrMode.getValue().equals(strings[8])) {
					if (keyAttr != null) {
						if (aChild == null) {
							SingleSourceException sse = new SingleSourceException(bChild);
							context.getOutput().error(sse);
							throw sse;
						}
						writeSequenceAlt(context, aChild, bChild, isForward, writer);
						aChildren.set(index, null);
					} else {
						MissingNodeException mne = new MissingNodeException(bChild);
						context.getOutput().error(mne);
						throw mne;
					}
				} else if (modeAttr.getValue().equals(strings[6])) {
					if (keyAttr != null) {
						if (aChild == null) {
							SingleSourceException sse = new SingleSourceException(bChild);
							context.getOutput().error(sse);
							throw sse;
						}
						// Plain strings[6] compares the child lists through the alternate routine,
						// then consumes the counterpart.
						ContentDiffer.compareChildListsAlt(context, aChild, bChild, isForward, writer);
						aChildren.set(index, null);
					} else {
						MissingNodeException mne = new MissingNodeException(bChild);
						context.getOutput().error(mne);
						throw mne;
					}
				} else if (modeAttr.getValue().equals((isForward) ? "" : "")) {
					if (keyAttr != null) {
						if (aChild == null) {
							SingleSourceException sse = new SingleSourceException(bChild);
							context.getOutput().error(sse);
							throw sse;
						}
						// Compare the matched children - if content differs then throw an error.
						if (XmlDiffTraversal.sameItem(false, false, true, aChild, bChild)) {
							aChildren.set((index), null);
						} else {
							MatchConflictException mce = new MatchConflictException(bChild, aChild);
							context.getOutput().error(mce);
							throw mce;
						}
					} else {
						// Search for an exact node match.
						boolean found = false;
						int j = 0;
						// Scans the same way as writeSequence, taking the first equal unconsumed
						// child of a, or failing with SingleSourceException.
						while (!found && j < aChildren.size()) {
							Node aChild2 = (Node) aChildren.get(j);
							found = (aChild2 != null) ? XmlDiffTraversal.sameItem(false, false, true, aChild2, bChild) : false;
							if (!found) j++;
						}
						if (found) {
							aChildren.set(j, null);
						} else {
							SingleSourceException sse = new SingleSourceException(bChild);
							context.getOutput().error(sse);
							throw sse;
						}
					}
				} 
			}
			
			// Remaining a children are marked as deletion
			for (Iterator it = aChildren.iterator(); it.hasNext();) {
				Node item = (Node) it.next();
				if (item != null) writer.writeNode(0, item);
			}
		}			

		writer.closeElement();
		a.resolve();
		b.resolve();
	}
	
	
	/**
	 * Copies the characters and XORs the single character of a one-character string with 0x04.
	 * decodeStrings then XORs index 0 with 4, so a one-character string round-trips unchanged,
	 * since 0x04 ^ 4 is 0.
	 */
	private static char[] encodeStrings(String s) {
		char[] cs = s.toCharArray();
		// single-character strings get an extra mask
		if (cs.length == 1) {
			cs[0] ^= 0x04;
		}
		return cs;
	}
	
	/**
	 * XORs each character in place with a mask chosen by index mod 5, cycling 4, 101, 10, 16, 4.
	 * Example: index 7 gives remainder 2 and mask 10. The array passed in is modified.
	 */
	private static String decodeStrings(char[] cs){
		for (int i = 0, len = cs.length; i < len; i++){
			int mask;
			switch (i % 5) {
				case 0:
					mask = 4;
					break;
				case 1:
					mask = 101;
					break;
				case 2:
					mask = 10;
					break;
				case 3:
					mask = 16;
					break;
				default:
					mask = 4;
					break;
			}
			cs[i] ^= mask;
		}
		// Interning makes equal results share one String instance.
		return new String(cs).intern();
	}
}
