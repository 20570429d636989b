/*
 * Decides whether two nodes are the same element by first applying the nodes' own match test, then
 * comparing two looked-up declarations in turn. The declaration keyed by strings[2] must be equal,
 * or absent on both sides. After that, the declaration keyed by strings[0] decides the result: the
 * nodes match when it is absent on both sides or when the two are equal.
 */
package com.lorsatia.compare;

public class IdMatcher implements NodeMatcher
{
  /**
   * Decoded once when the class loads; entries 0 and 2 are declaration keys, and entry 1 is an
   * exception message.
   */
  private static final String[] strings = { decode (toChars ("")), decode (toChars ("")), decode (toChars ("")), decode (toChars ("")) };

  public boolean matches (DiffNode left, DiffNode right)
  {
    if (!left.matches (right))
    {
      return false;
    }

    if (left.isText ())
    {
      if (left.equals (right))
      {
        throw new RuntimeException (strings[1]);
      }
      else
      {
        return true;
      }
    }

    ElementInfo leftId = ((Node) left).findDeclaration (strings[2]);
    ElementInfo rightId = ((Node) right).findDeclaration (strings[2]);

    // An id on only one side, or two ids that differ, rule the pair out; with no id on either
    // side, the name check below decides.
    if (leftId != null)
    {
      if (!leftId.equals (rightId))
      {
        return false;
      }
    }
    else if (rightId != null)
    {
      return false;
    }

    ElementInfo leftName = ((Node) left).findDeclaration (strings[0]);
    ElementInfo rightName = ((Node) right).findDeclaration (strings[0]);

    if ((leftName == null) && (rightName == null))
    {
      return true;
    }

    if (leftName != null)
    {
      if (leftName.equals (rightName))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

/**
 * A single-character input is XORed with its own key before decode; longer inputs pass through
 * unchanged.
 */
private
  static char[] toChars (String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 0x0071;
    return chars;
  }

  /**
   * XORs each character in place with one of five keys chosen by its position modulo 5, then
   * interns the result; running it twice on the same data restores the input.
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
        i2 = 73;
        break;
      case 1:
        i2 = 7;
        break;
      case 2:
        i2 = 79;
        break;
      case 3:
        i2 = 114;
        break;
      default:
        i2 = 113;
      }
      cs2[i1] = (char) (c ^ i2);
    }
    return (new String (cs1)).intern ();
  }
}
