package com.lorsatia.compare;

/**
  Defines a class that encapsulates a pair of nodes of the same type,
  and a matching rank.
*/
class NodePair implements Comparable {

  private static final String[] strings = {
    decode(toChars("")),
    decode(toChars(""))};

  /**
    The first (possibly the top or left) Node
   */
  private Node first;

  /**
    The second (possibly the bottom or right) Node
   */
  private Node second;

  /** The ranking score for these two nodes. */
  private int rank;

  /** Constructs a new NodePair with the given two nodes. */
  NodePair(Node f, Node s) {
    first  = f;
    second = s;
    this.rank = 0;
  }

  public Node getFirst()  { return first; }

  public Node getSecond() { return second; }

  public void setRank(int r) { rank = r; }

  /**
    Return true if the two ordered pairs are equivalent,
    or if the pairs are the reverse of one another.
  */
  public boolean equals(Object o) {

    if (o instanceof NodePair) {
      NodePair np = (NodePair)o;
      boolean result;
      // nodes of the same kind are compared in order.
      if (first.getKind() == np.first.getKind()) {
        result = first.equals(np.first) && second.equals(np.second);
        if (!ComparisonContext.enabled) return result;
      }
      // otherwise the nodes are compared reversed.
      result = first.equals(np.second) && second.equals(np.first);
      return result;
    } else
      return false;
  }

  public int hashCode() {
    return first.hashCode() * second.hashCode();
  }
  public String toString() {
    return first + "" + second + "" + rank;
  }

  /**
    NodePair implements Comparable.
    Order by rank primarily (higher rank first), then by the first node, then by the second node.
   * @param o the object to be compared
  * @return an int that is greater then, less than or equal to zero depending on
  * if the nodePair is greater then, less than or equal to zero
  * @throws ClassCastException if the object passed to this method is not a NodePair
  */
  public int compareTo(Object o) throws ClassCastException {
    if (o instanceof NodePair) {
      NodePair np = (NodePair)o;
      if (rank < np.rank)      return +1;
      if (rank == np.rank) {
        if (first.compareTo(np.first)!=0) return first.compareTo(np.first);
        return second.compareTo(np.second);
      }
      return -1;
    }
    throw new ClassCastException(strings[1] + o.getClass().getName() + strings[0]);
  }

  private static char[] toChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length == 1) chars[0] ^= 0x7c;
    return chars;
  }

  private static String decode(char[] chars) {
    for (int j = 0; j < chars.length; j++) {
      int key;
      switch (j % 5) {
        case 0:
        key = 63;
        break;
        case 1:
        key = 87;
        break;
        case 2:
        key = 75;
        break;
        case 3:
        key = 124;
        break;
        default:
        key = 124;
        break;
      }
      chars[j] ^= key;
    }
    return new String(chars).intern();
  }

}
