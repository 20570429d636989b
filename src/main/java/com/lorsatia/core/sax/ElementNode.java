/*
 * Wraps an open-tag position in an AbstractTree as an element node for comparison. Its name code
 * sits in the slot after the tag, and the name string is split into namespace and local parts.
 * Children and text entries are found by stepping from one past the tag with endOf until an entry
 * reports isSingle. A name-to-node map from the tree is cached on first lookup, and a packed-code
 * index over children is built on first use by compareValues. normalize and resolve push and pop a
 * position on the shared tree, so calls must be paired.
 */
package com.lorsatia.core.sax;

import com.lorsatia.compare.Comparison;
import com.lorsatia.compare.DiffNode;
import com.lorsatia.compare.ElementInfo;
import com.lorsatia.compare.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ElementNode extends AbstractRef implements Node {

  /**
   * Only this code is compared by matches; equals uses position and tree instead.
   */
  int nameIndex;
  // index of name of element
  
  Map attributeIndex = null;
  /**
   * Cached copy of target.getChildMap; the first of matchesName, matchesPair, findDeclaration,
   * getDeclaration or getMap to run fills it.
   */
  Map childrenByName = null;
  ElementInfo keyNode = null;

  // masked string constants, decoded once at class load
  private static final String[] STRINGS = {decode(unmask("")),
      decode(unmask("")),
      decode(unmask("")),
      decode(unmask("")),
      decode(unmask("")),
      decode(unmask("")),
      decode(unmask("")), decode(unmask("")),
      decode(unmask("")),
      decode(unmask("")),
      decode(unmask(""))};
  
  public ElementNode(AbstractTree target, int index) {
    this.target = target;
    this.index = index;
    // Unlike AttributeNode, the code is taken from the slot after the tag, not the tag itself.
    nameIndex = this.target.getRef(this.index + 1);
  }

  public String getTypeName() {
    return target.getContext().leftNodes.stringAt(nameIndex);
  }
  
  public String getNamespaceUri() {
    String s = getTypeName();
    // Expects a name shaped like "{uri}local": "{urn:a}b" gives "urn:a" here and "b" from
    // getLocalName; with no '}' getLocalName returns the whole string while this substring call
    // throws.
    return s.substring(1, s.indexOf('}'));
  }
  
  public String getLocalName() {
    String s = getTypeName();
    return s.substring(s.indexOf('}') +1);
  }

  public String getPrefix() {
    String s = getNamespaceUri();
    return target.getContext().resolver.getPrefix(s, 2);
  }
  
  public String getValue() {
    String s = getPrefix();
    // A null or empty prefix from the resolver leaves just the local name.
    s = (s == null || s.equals(""))? "" : (s + "");
    return s + getLocalName();
  }

  public int getIndex() {
    // Only a SaxSourceParser can count positions; any other tree kind throws with a fixed message.
    if (target instanceof SaxSourceParser) {
      return ((SaxSourceParser) target).countMatches(index);
    } else {
      throw new UnsupportedOperationException(STRINGS[3]);
    }
  }
  
  public int getDepth() {
    if (target instanceof SaxSourceParser) {
      return ((SaxSourceParser) target).countLeading(index);
    } else {
      throw new UnsupportedOperationException(STRINGS[10]);
    }
  }

  
  public boolean matchesName(String s) {
    if (childrenByName == null)
      childrenByName = getMap();
    return childrenByName.containsKey(s);
  }
  
  public boolean containsNode(ElementInfo node) {
    return getKeys().contains(node);
  }
  
  /**
   * False when the name is missing; otherwise the stored node's value is compared with equals, so
   * a null value argument gives false.
   */
  public boolean matchesPair(String name, String value) {
    if (childrenByName == null)
      childrenByName = getMap();
    boolean found = childrenByName.containsKey(name);
    if (found) {
      ElementInfo node = (ElementInfo) childrenByName.get(name);
      found = node.getValue().equals(value);
    }
    return found;
  }
  
  public boolean isRoot() {
    // Without strict, returns true at the first child with depth above zero; with strict only the
    // first child is read and the result is whether its depth is odd. getDepth throws for trees
    // other than SaxSourceParser.
    boolean isNamespaceDeclaration = false;
    List list = getChildren();
    for (int i = 0; i < list.size(); i++) {
      Node node = (Node) list.get(i);
      int d = node.getDepth();
      if (AbstractRef.strict) {
        isNamespaceDeclaration = (d & 1) != 0;
        break;
      }
      if (d > 0) {
        isNamespaceDeclaration = true;
        break;
      }
      if (AbstractRef.strict)
        break;
    }
    return isNamespaceDeclaration;
  }
  
  public boolean hasDeclarations() {
    return target.hasChildren(index + 1);
  }
  
  public int getChildCount() {
    return target.countChildren(index);
  }
  
  public List getChildren() {
    return getChildrenFiltered(false);
  }
  
  /**
   * A blank tag gives an empty list; otherwise each open entry up to and including the first
   * single one becomes a child, and skipModified drops those whose isModified is true.
   */
  public List getChildrenFiltered(boolean skipModified) {
    List list = new ArrayList();
    int open = index;
    // open tag index
    if (!target.isBlank(open)) {
      open++;
      do {
        open = target.endOf(open);
        if (target.isOpen(open)) {
          ElementNode node = new ElementNode(target, open);
          boolean filter = skipModified && node.isModified();
          if (!filter)
            list.add(node);
        }
      } while (!target.isSingle(open));
    }
    return list;
  }

  public List getAttributes() {
    return getAttributesFiltered(false);
  }
  
  /**
   * Like getChildrenFiltered, but text entries are also returned, as AttributeNode; without strict
   * the walk returns after the first single entry, or at once for a blank tag.
   */
  public List getAttributesFiltered(boolean skipModified) {
    boolean end;
    List list = new ArrayList();
    int open = index;
    // open tag index
    if (!target.isBlank(open)) {
      open++;
      end = false;
    } else {
      end = true;
    }
    while (true) {
      if (end) {
        if (!AbstractRef.strict)
          return list;
        list.add(new AttributeNode(target, open));
      } else {
        open = target.endOf(open);
        boolean isElement = target.isOpen(open);
        if (isElement) {
          ElementNode node = new ElementNode(target, open);
          boolean filter = skipModified && node.isModified();
          if (!filter)
            list.add(node);
        }
        // text entries are only looked for where no element was found
        if ((!isElement || AbstractRef.strict) && target.isText(open))
          list.add(new AttributeNode(target, open));
      }
      // Tested at the top of the next pass, so the single entry itself is added before the list is
      // returned.
      end = target.isSingle(open);
    }
  }

  public List getNamespaces() {
    
    List list = new ArrayList();
    List attributes;
    attributes = getAttributes();
    // The list stays empty when the pair or the type name checked here matches. Otherwise child
    // elements contribute their own namespaces recursively and text entries are added as they are;
    // with strict only the first entry is handled, and an element entry is also added itself.
    if (!matchesPair(STRINGS[5], STRINGS[6]) 
       && !getTypeName().equals(STRINGS[4])) {
      int i = 0;
      do {
        if (i >= attributes.size()) break; 
        DiffNode node = (DiffNode) attributes.get(i);
        if (node instanceof Node) {
          list.addAll(((Node) node).getNamespaces());
          if (AbstractRef.strict)
            list.add(node);
        } else {
          list.add(node);
        }
        i++;
      } while (!AbstractRef.strict);
    }
    return list;
  }
  
  public ElementInfo findDeclaration(String name) {
    if (childrenByName == null)
      childrenByName = getMap();
    Object node = null;
    node = childrenByName.get(name);
    return (ElementInfo) node;
  }

  /**
   * Read from the tree on every call, not from the cached map.
   */
  public Set getKeys() {
    return target.getChildren(index);
  }

  public Map getMap() {
    if (childrenByName == null)
      childrenByName = target.getChildMap(index);
    // keyNode is refreshed on every call, even when the map was already cached.
    keyNode = (ElementInfo) childrenByName.get(STRINGS[0]);
    return childrenByName;
  }
  
  public boolean isLeaf() {
    return false;
  }

  public boolean isElement() {
    return true;
  }
  
  public boolean isText() {
    return false;
  }
  
  public boolean matches(DiffNode node) {
    if (node instanceof ElementNode) {
      ElementNode nodex = (ElementNode) node;
      return nameIndex == nodex.nameIndex;
    }
    return false;
  }
  
  public boolean equals(Object o) {
    if (o instanceof ElementNode) {
      ElementNode node = (ElementNode) o;
      return index == node.index && target == node.target;
    }
    return false;
  }
  
  public int hashCode() {
    return target.hashCode() * index;
  }
  
  public String toString() {
    return getValue();
  }
  
  /**
   * Collects the map's values, not its keys, so equal values collapse; with strict the set is
   * empty.
   */
  public Set selectKeys(Map map) {
    Set set = new HashSet();
    Iterator iterator = map.keySet().iterator();
    do {
      if (!iterator.hasNext())
        break; 
      if (AbstractRef.strict)
        break;
      Object node = iterator.next();
      set.add(map.get(node));
      if (AbstractRef.strict)
        break;
    } while (!AbstractRef.strict);
    return set;
  }
  
  /**
   * A later node with the same expanded name replaces an earlier one; with strict the map is
   * empty.
   */
  public Map selectMap(Set set) {
    Map map = new HashMap();
    Iterator iterator = set.iterator();
    do {
      if (!iterator.hasNext())
        break; 
      if (AbstractRef.strict)
        break;
      ElementInfo node = (ElementInfo) iterator.next();
      map.put(node.getExpandedName(), node);
      if (AbstractRef.strict)
        break;
    } while (!AbstractRef.strict);
    return map;
  }
  
  /**
   * Keys each element child that has the STRINGS[0] declaration by its interned declaration value
   * and type name; the value is the child's position in getChildren. For codes 3 and 5 the key is
   * 3 << 32 | 5 = 12884901893. With strict only the first child is looked at.
   */
  private void buildAttributeIndex() {
    int i = 0;
    List attributes = getChildren();
    do {
      if (i >= attributes.size())
        break; 
      Node node = (Node) attributes.get(i);
      ElementInfo element = node.findDeclaration(STRINGS[0]);
      String attr;
      if (element != null) {
        attr = element.getValue();
        String name = node.getTypeName();
        int ix1 = target.getContext().rightNodes.intern(attr);
        int ix2 = target.getContext().leftNodes.intern(name);
        // value code in the high half, name code in the low half
        long key = (long)ix1 << 32 | ix2;
        if (attributeIndex == null)
          attributeIndex = new HashMap();
        Integer idx = new Integer(i);
        attributeIndex.put(new Long(key), idx);
      } 
      i++;
      if (AbstractRef.strict)
        break;
    } while (!AbstractRef.strict);
  }
  
  /**
   * Returns the matching child's position or -1; the first argument is interned where declaration
   * values were stored and the second where type names were, and both lookups intern, so they may
   * add to those tables.
   */
  public int compareValues(String name, String value) {
    int ix1;
    if (attributeIndex == null)
      buildAttributeIndex();
    if (attributeIndex == null)
      return -1;
    ix1 = target.getContext().rightNodes.intern(name);
    int ix2 = target.getContext().leftNodes.intern(value);
    long key = (long)ix1 << 32 | ix2;
    Object idx = attributeIndex.get(new Long(key));
    if (idx == null)
      return -1;
    return ((Integer) idx).intValue();
  }
  
  public void normalize() {
    // Must be followed by resolve, which pops whatever position is on top of the tree's stack.
    target.pushPosition(index);
  }
  
  public void resolve() {
    target.popPosition();
  }
  
  public Comparison getKind() {
    return target;
  }

  /**
   * Orders elements by getPosition; any other argument throws ClassCastException naming its class,
   * or using a fixed word for null.
   */
  public int compareTo(Object o) {
    if (o instanceof ElementNode) {
      ElementNode onode = (ElementNode) o;
      int n1 = getPosition();
      int n2 = onode.getPosition();
      if (n1 < n2)
        return -1;
      return n1 > n2 ? 1 : 0;
    } 
    throw new ClassCastException(STRINGS[8] + ((o == null) ? STRINGS[7] : o.getClass().getName()) + STRINGS[9]);
  }

  /**
   * True once two child elements share a name code; children a, b, a return true on the third. A
   * blank tag gives false.
   */
  public boolean isDeclared() {
    Set keys = new HashSet();
    int open = index;
    // open tag index
    if (target.isBlank(open))
      return false;
    open++;
    boolean end;
    do {
      open = target.endOf(open);
      if (target.isOpen(open)) {
        Integer type = new Integer(target.getRef(open + 1));
        if (keys.contains(type))
          return true;
        keys.add(type);
      } 
      end = target.isSingle(open);
    } while (!end || AbstractRef.strict);
    return false;
  }

  public ElementInfo getDeclaration() {
    if (childrenByName == null)
      getMap();
    return keyNode;
  }

  public boolean isModified() {
    // Null when the declaration is missing, which gives false.
    ElementInfo node = findDeclaration(STRINGS[1]);
    return node != null && node.getValue().equals(STRINGS[2]);
  }

  /**
   * Only a one-character string is changed; any other length comes back unchanged.
   */
  private static char[] unmask(String s) {
    char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 0x5a;
    }
    return cs;
  }

  // XORs each character with a key chosen by its position modulo 5
  private static String decode(char[] cs) {
    // Position 7 has 7 % 5 = 2, so it uses key 67; the result is interned so equal constants share
    // one instance.
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 117;
          break;
        case 1:
          key = 69;
          break;
        case 2:
          key = 67;
          break;
        case 3:
          key = 119;
          break;
        default:
          key = 90;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }
}
