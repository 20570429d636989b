/*
 * Matches two nodes only when they pass their own match test, are not text, and carry equal
 * declarations with a non-null left one; text nodes never match here.
 */
package com.lorsatia.compare;

public class ContentMatcher implements NodeMatcher
{
  public boolean matches (DiffNode left, DiffNode right)
  {
    if (!left.matches (right))
    {
      return false;
    }
    if (left.isText ())
    {
      return false;
    }
    ElementInfo leftDecl = ((Node) left).getDeclaration ();
    ElementInfo rightDecl = ((Node) right).getDeclaration ();
    return (leftDecl != null && leftDecl.equals (rightDecl));
  }

}
