package com.lorsatia.compare;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
  Node represents the conceptual interface of a simple node abstraction.
  It may have a name, a value, a list of attributes, a list of namespaces and a list of children.
*/
public interface Node extends DiffNode, Comparable {

  /**
   * Node extends the raw Comparable, so compareTo takes an Object and implementations must cast
   * their argument. getPath, which the exceptions use for their messages, comes from DiffNode.
   */
  public String getNamespaceUri();

  public String getLocalName();

  public String getPrefix();

  public String getValue();

  public String getTypeName();

  public int getIndex();
  public int getDepth();

  public boolean matchesName(String name);
  public boolean matchesPair(String name, String value);
  public boolean hasDeclarations();
  public boolean isRoot();

  public int getChildCount();

  /**
   * The List, Set and Map results are raw types, so callers must cast their elements.
   */
  public List getChildren();
  public List getChildrenFiltered(boolean elements);

  public List getAttributes();
  public List getAttributesFiltered(boolean elements);

  public List getNamespaces();
  public ElementInfo findDeclaration(String prefix);
  public Set getKeys();

  public Map getMap();

  public Set selectKeys(Map options);
  public Map selectMap(Set keys);

  public int compareValues(String v1, String v2);

  public void normalize();
  public void resolve();

  public Comparison getKind();

  public boolean isDeclared();

  public ElementInfo getDeclaration();

  public boolean isModified();

}
