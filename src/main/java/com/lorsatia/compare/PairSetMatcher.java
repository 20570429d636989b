/*
 * Matches nodes against a set of left-right pairs built beforehand. After the nodes' own match
 * test, two elements match when both have the marker type name or when their pair is in the set;
 * other nodes match by equals.
 */
package com.lorsatia.compare;

import java.util.Set;

public class PairSetMatcher implements NodeMatcher
{
  /**
   * Held by reference, so any later change the caller makes to the set changes what matches.
   */
  Set pairs;
  ComparatorFactory factory = ComparatorFactory.getInstance ();
  private static final String marker = decode (toChars (""));

  PairSetMatcher (Set pairs)
  {
    this.pairs = pairs;
  }

  public boolean matches (DiffNode left, DiffNode right)
  {
    if (left.matches (right))
    {
      if (left.isElement ())
      {
        Node leftNode = (Node) left;
        Node rightNode = (Node) right;
        if (leftNode.getTypeName ().equals (marker)
            && rightNode.getTypeName ().equals (marker))
        {
          return true;
        }
        // A fresh pair is built for each lookup, so finding it in the set depends on NodePair
        // equality rather than identity.
        NodePair pair = new NodePair (leftNode, rightNode);
        return pairs.contains (pair);
      }
      else
      {
        return left.equals (right);
      }
    }
    else
    {
      return false;
    }
  }	

private
  static char[] toChars (String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 0x000f;
    return chars;
  }

  /**
   * XORs each character in place with one of five keys chosen by its position modulo 5, then
   * interns the result.
   */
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
        i2 = 80;
        break;
      case 1:
        i2 = 33;
        break;
      case 2:
        i2 = 13;
        break;
      case 3:
        i2 = 16;
        break;
      default:
        i2 = 15;
      }
      cs2[i1] = (char) (c ^ i2);
    }
    return (new String (cs1)).intern ();
  }
}
