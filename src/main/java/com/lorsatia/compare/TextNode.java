/*
 * Adds access to text content on top of the DiffNode operations.
 */
package com.lorsatia.compare;

public interface TextNode extends DiffNode {

  String getTextContent();  
  
}
