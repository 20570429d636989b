/*
 * Bundles the state that one comparison run shares: pools for left, right and matched nodes, a
 * constants index, the options, a prefix resolver, one comparator per side, a diff renderer and an
 * error listener. The constructor builds every part except the listener, which stays null until
 * setOutput is called. It passes itself to the resolver and to the factory, so those parts can
 * reach the context back. Every field is public, and each has a setter that replaces the part
 * outright.
 */
package com.lorsatia.compare;

import com.lorsatia.api.ErrorListener2;
import com.lorsatia.api.BaseException;

public class ComparisonContext
{
  /**
   * Static, so there is one flag for the whole program rather than one per context; NodeSlice
   * reads it as well.
   */
  public static boolean enabled = false;

  public StringPool leftNodes = null;
  public StringPool rightNodes = null;
  public StringPool matchedNodes = null;
  public Constants index = null;

  public ComparatorOptions options = null;

  public PrefixMap resolver = null;

  public XmlComparator leftOrdering = null;
  
  public XmlComparator rightOrdering = null;
  public XmlWriter diff = null;
  public ErrorListener2 output = null;

  public ComparisonContext ()
  {
    boolean wasEnabled = enabled;
    leftNodes = new StringPool ();
    rightNodes = new StringPool ();
    matchedNodes = new StringPool ();
    index = new Constants ();
    options = new ComparatorOptions ();
    resolver = new PrefixMap (this);

    // The two sides get separate comparator instances from the same factory, so each can be
    // swapped on its own with its setter.
    ComparatorFactory factory = ComparatorFactory.getInstance ();
    leftOrdering = factory.createComparator (this);
    rightOrdering = factory.createComparator (this);
    diff = factory.createRenderer (this);
    // When BaseException.invert is set, each new context flips the shared flag from the value it
    // had when construction began.
    if (BaseException.invert)
    {
      enabled = !wasEnabled;
    }
  }

  public void setLeftNodes (StringPool leftNodes)
  {
    this.leftNodes = leftNodes;
  }

  public void setRightNodes (StringPool rightNodes)
  {
    this.rightNodes = rightNodes;
  }

  public void setMatchedNodes (StringPool matchedNodes)
  {
    this.matchedNodes = matchedNodes;
  }

  public void setIndex (Constants index)
  {
    this.index = index;
  }

  public void setOptions (ComparatorOptions options)
  {
    this.options = options;
  }

  public PrefixMap getResolver () {
    return this.resolver;
  }
  
  public void setResolver (PrefixMap resolver)
  {
    this.resolver = resolver;
  }

  public XmlComparator getLeftOrdering ()
  {
    return this.leftOrdering;
  }
  
  public void setLeftOrdering (XmlComparator comparator)
  {
    this.leftOrdering = comparator;
  }

  public XmlComparator getRightOrdering ()
  {
    return this.rightOrdering;
  }
  
  public void setRightOrdering (XmlComparator comparator)
  {
    this.rightOrdering = comparator;
  }
  
  public XmlWriter getDiff ()
  {
    return this.diff;
  }
  
  public void setDiff (XmlWriter renderer)
  {
    this.diff = renderer;
  }
  
  public ErrorListener2 getOutput ()
  {
    return this.output;
  }
  
  public void setOutput (ErrorListener2 out)
  {
    this.output = out;
  }

  public StringPool getLeftNodes ()
  {
    return this.leftNodes;
  }

  public StringPool getRightNodes ()
  {
    return rightNodes;
  }

  public StringPool getMatchedNodes ()
  {
    return matchedNodes;
  }

  public Constants getIndex ()
  {
    return index;
  }

  public ComparatorOptions getOptions ()
  {
    return options;
  }

  /**
   * Returns the same resolver object as getResolver; no copy is made.
   */
  public PrefixMap getResolverCopy ()
  {
    return resolver;
  }

  /**
   * Compacts all three pools, so none of them may have been set to null, or this throws.
   */
  public void clearLists ()
  {
    leftNodes.compact ();
    rightNodes.compact ();
    matchedNodes.compact ();
  }

}
