/*
 * Requires the nodes' own match test, then exact equality for text, or a child-by-child
 * ContentDiffer check for elements that honours the quiet option.
 */
package com.lorsatia.compare;

public class StrictMatcher implements NodeMatcher
{
  
  public boolean matches (DiffNode left, DiffNode right)
  {
    if (!left.matches (right))
    {
      return false;
    }
    else if (left.isText ())
    {
      return left.equals (right);
    }
    else
    {
      return ContentDiffer.childrenMatch (true, ComparatorOptions.isQuiet (),
          false, (Node) left, (Node) right);
    }
  }


}
