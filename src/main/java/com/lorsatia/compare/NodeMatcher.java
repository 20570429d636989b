package com.lorsatia.compare;

/**
 * Interface to be implemented for determining if a node or
 * set of nodes should be considered as a match
 */
public interface NodeMatcher {
  /**
   * Returns true when two nodes are considered to match
   * @param nodeA one of the nodes under comparison
   * @param nodeB the other node under comparison
   */
  public boolean matches(DiffNode nodeA, DiffNode nodeB);
}
