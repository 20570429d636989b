/*
 * Wraps one position of an AbstractTree as a text node for comparison: the constructor reads the
 * code stored at that position, and content, equality and hashing all go through that code, which
 * indexes the context's matchedNodes string table.
 */
package com.lorsatia.core.sax;

import com.lorsatia.compare.DiffNode;
import com.lorsatia.compare.TextNode;

public class AttributeNode extends AbstractRef implements TextNode {

  int nameIndex;
  
  public AttributeNode(AbstractTree target, int index) {
    this.target = target;
    this.index = index;
    // Read once here, so a later change to the tree at this position is not seen by this node.
    nameIndex = this.target.getCode(this.index);
  }
  
  public String getTextContent() {
    return target.getContext().matchedNodes.stringAt(nameIndex);
  }
  
  public boolean isLeaf() {
    return false;
  }

  public boolean isElement() {
    return false;
  }
  
  public boolean isText() {
    return true;
  }

  public boolean matches(DiffNode node) {
    return node instanceof TextNode;
  }
  
  public boolean equals(Object o) {
    // Equal by code alone, so nodes at different positions, or in different trees, are equal when
    // their codes match.
    if (o instanceof AttributeNode) {
      AttributeNode node = (AttributeNode) o;
      return nameIndex == node.nameIndex;
    }
    return false;
  }

  public int hashCode() {
    return nameIndex;
  }
  
  public String toString() {
    return getTextContent();
  }
  
  public int getTextIndex() {
    return nameIndex;
  }

}
