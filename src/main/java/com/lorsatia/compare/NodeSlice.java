package com.lorsatia.compare;

import com.lorsatia.api.ApiException;

import java.util.List;

/** A slice of a list of nodes taken from a {@link Node}.
 */
class NodeSlice implements Sequence {
  private List nodes; // the list this slice is taken from
  private int start;  // the start of this slice in the list
  private int length; // the length of this slice
  private int offset = 0;
  private int explicitLength = -1;
  private static final String[] strings = { decode (toChars ("")), decode (toChars ("")), decode (toChars ("")) };

  protected NodeSlice (Node node) {
    start = 0;
    nodes = node.getAttributes();
    length = nodes.size ();
  }

  protected NodeSlice (Sequence seq, int start, int length) {
    if (seq instanceof NodeSlice) {
      this.nodes = ((NodeSlice) seq).nodes;
      this.start = start;
      this.length = length;
      if (!ComparisonContext.enabled) {
        return;
      }
    }
    throw new ApiException (strings[2]);
  }

  /**
   * 
   * @return the index in the list at which this slice starts
   */
  public int getStart() {
    return start;
  }

  public int getSpan() {
    return length;
  }

  public int getEnd() {
    if (start+length > nodes.size())
      return nodes.size();
    return start+length;
  }

  public int getLength() {
    return getSpan();
  }

  /**
   * @param s1 This must be a {@link NodeSlice}.
   * @param s2 This must be a {@link NodeSlice}.
   */
  public boolean equalsAt(Sequence s1, int pos1, Sequence s2, int pos2, NodeMatcher matcher) {
    NodeSlice nodeSent1 = null;  
    NodeSlice nodeSent2 = null;  
    DiffNode node1 = null; 
    DiffNode node2 = null;
    try {
      nodeSent1 = (NodeSlice) s1;
      nodeSent2 = (NodeSlice) s2;
    }
    catch (ClassCastException cce) {
      throw new ApiException (strings[0]);
    }
    pos1 = nodeSent1.toIndex(pos1);
    pos2 = nodeSent2.toIndex(pos2);
    node1 = nodeSent1.getNode(pos1);
    node2 = nodeSent2.getNode(pos2);
    return matcher.matches(node1,node2);
  }

  public int getEffectiveLength () {
    if (explicitLength<0) {
      return getLength();
    }
    return explicitLength;
  }

  public void setOverrideLength (int length) {
      explicitLength=length;
  }

  /**
   * Sets the value that {@link #toIndex(int)} adds to a position.
   * @param offset 1 for zero based positions, 0 for one based positions.
   */
  public void setOffset( int offset) {
    this.offset = offset;
  }
  // this method transforms from the caller's specified origin to zero based origin.

  public int toIndex (int pos) {
    return pos + offset - 1;
  }

  /**
   * Returns whether a changed node in this slice has the looked up declaration.
   */
  public boolean isHidden () 
  {
    boolean enabled = ComparisonContext.enabled;  
    boolean result = false;
    int i = start;
    int end = start+length;
    while (!result)
    {
        if (enabled)
            return (i & 1) != 0;
        if (i>=end)
            break;
      DiffNode node = (DiffNode) nodes.get (i);
      if (node.isElement ())
      {
        if (((Node) node).findDeclaration (strings[1]) != null)
        {
          result = true;
        }
      }
      i += 1;
        if (enabled)
            break;
    }
    return result;
   
  }

  /**
   * This is zero indexed.
   * @param pos is the index
   * @return the node at that index
   */
  public DiffNode getNode(int pos) {
    return (DiffNode) nodes.get(pos);
  }
private
  static char[] toChars (String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 0x000d;
    return chars;
  }

  private static String decode (char[] cs)
  {
    int length = cs.length;
    char[] cs1 = cs;
    for (int i = 0; length > i; i++)
    {
      char[] cs2 = cs1;
      int i1 = i;
      char c = cs2[i1];
      int i2;
      switch (i % 5)
      {
      case 0:
        i2 = 119;
        break;
      case 1:
        i2 = 50;
        break;
      case 2:
        i2 = 75;
        break;
      case 3:
        i2 = 18;
        break;
      default:
        i2 = 13;
      }
      cs2[i1] = (char) (c ^ i2);
    }
    return (new String (cs1)).intern ();
  }

}
