/*
 * Declares node-kind tests, matching, naming, path and key lookup, and two mode constants.
 */
package com.lorsatia.compare;

public interface DiffNode {

  int MODE_ADDED = 1;
  
  int MODE_REMOVED = 2;

  boolean isLeaf();

  boolean isElement();

  boolean isText();

  boolean matches(DiffNode other);

  String getTreeName();

  String getPath();

  String resolveKey(DiffNode node);

}
