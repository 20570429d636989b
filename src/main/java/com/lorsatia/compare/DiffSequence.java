/*
 * Flattens the children of a root node into four parallel arrays (type name, text, node and entry
 * kind) so that two trees can be compared entry by entry. The first constructor walks the children
 * once. Most element children produce a start entry, one child entry per kept text item, and an
 * end entry; a non-element child produces a single child entry. The second constructor makes a
 * window over a parent's arrays by sharing them. equalsAt reads the arrays through toIndex, which
 * applies the offset set by setOffset.
 */
package com.lorsatia.compare;

import com.lorsatia.api.ApiException;

import java.util.List;

class DiffSequence implements Sequence {
  /**
   * equalsAt requires equal kinds, so a start entry never matches an end entry or a child entry.
   */
  private final byte START_ENTRY = 0, END_ENTRY = 1, CHILD_ENTRY = 2;
  private String[] names;
  private String[] texts;
  private Node[] nodes;
  private byte[] kinds;
  private int size;
  private int start, length;

  /**
   * Initial size of all four arrays; grow doubles it whenever add finds them full.
   */
  private int capacity = 50;

  boolean debugEnabled;

  /**
   * MyersDiffAlgorithm.diffSequences sets both of these before each diff; an overrideLength of -1
   * means getEffectiveLength falls back to length.
   */
  private int offset = 0;
  private int overrideLength = -1;

  DiffSequence(Node root, boolean ignoreBlankText, boolean preserveSpace) {
    names = new String[capacity];
    texts = new String[capacity];
    kinds = new byte[capacity];
    nodes = new Node[capacity];

    start = 0;
    List children = root.getAttributes();
    for (int i = 0; i < children.size(); i++) {
      DiffNode c = (DiffNode) children.get(i);
      if (c instanceof Node) {
        final Node child = (Node) c;
        // Children carrying this declaration, and children reporting isModified, add no entries at
        // all.
        if (child.findDeclaration(strings[7]) != null)
          continue;
        if (child.isModified())
          continue;
        String typeName = child.getTypeName();
        // Children whose type name is one of the three listed get no start or end entry; only
        // their kept text items are added.
        if (!(typeName.equals(strings[8]) || typeName.equals(strings[5]) || typeName.equals(strings[6])))
          this.add(child, null, START_ENTRY);
        List attribs = child.getNamespaces();
        for (int j = 0; j < attribs.size(); j++) {
          TextNode attrib = (TextNode) attribs.get(j);
          // With preserveSpace false and ignoreBlankText true, a text item such as "  " trims to
          // empty and is dropped; either other setting keeps it.
          if (preserveSpace || !ignoreBlankText || !attrib.getTextContent().trim().equals("")) {
            this.add(child, attrib, CHILD_ENTRY);
          }
        }
        if (!typeName.equals(strings[8]) && !typeName.equals(strings[5]) && !typeName.equals(strings[6])) {
          this.add(child, null, END_ENTRY);
        }
      }
      else {
        // A child that is not a Node is cast to TextNode and recorded under the root's type name.
        this.add(root, (TextNode) c, CHILD_ENTRY);
      }
    }
    // length covers every entry added, so a freshly built sequence spans the whole array contents.
    this.length = this.size;
    // Boolean.getBoolean is true only when the named system property equals "true", ignoring case.
    debugEnabled = Boolean.getBoolean(strings[4]);
  }

  /**
   * Assigns the parent's array references rather than copying the arrays, so the view reads the
   * same entries. add only runs inside the first constructor, so a view never grows these arrays.
   */
  DiffSequence(int start, int length, DiffSequence parent) {
    this.start = start;
    this.length = length;
    names = parent.names;
    texts = parent.texts;
    kinds = parent.kinds;
    size = parent.size;
    nodes = parent.nodes;
    debugEnabled = Boolean.getBoolean(strings[4]);
  }

  public boolean equalsAt(final Sequence seq1In, int index1, final Sequence seq2In, int index2, NodeMatcher context) {
    if (!(seq1In instanceof DiffSequence && seq2In instanceof DiffSequence)) {
      throw new ApiException(strings[9]);
    }

    final DiffSequence seq1 = (DiffSequence) seq1In, seq2 = (DiffSequence) seq2In;
    // Callers pass 1-based positions; with offset 0, position 1 maps to array index 0.
    index1 = seq1In.toIndex(index1);
    index2 = seq2In.toIndex(index2);

    boolean textEq = false;

    // Texts match when both are null or when seq1's text equals seq2's; a null on only one side
    // gives false.
    if (seq1.texts[index1] == null && seq2.texts[index2] == null) {
      textEq = true;
    }
    if (seq1.texts[index1] != null) {
      textEq = seq1.texts[index1].equals(seq2.texts[index2]);
    }
    return seq1.names[index1].equals(seq2.names[index2]) && textEq && seq1.kinds[index1] == seq2.kinds[index2];
  }

  public int getLength() {
    return length;
  }

  public int getEffectiveLength() {
    if (overrideLength < 0)
      return getLength();
    return overrideLength;
  }

  public void setOverrideLength(int l) {
    overrideLength = l;
  }

  public void setOffset(int o) {
    offset = o;
  }

  /**
   * Example: offset 3 and position 1 give index 3. start is not added.
   */
  public int toIndex(int i) {
    return i + offset - 1;
  }

  public int getStart() {
    return start;
  }

  public boolean isHidden() {
    return false;
  }

  public int getSpan() {
    return length;
  }

  public int getEnd() {
    // Clamped to size: start 40, length 20 and size 50 give 50.
    if (start + length > size)
      return size;
    else
      return start + length;
  }

  public DiffNode getNode(int index) {
    return nodes[index];
  }

  /**
   * All four arrays must grow together because add writes the same index in each of them.
   */
  private void grow() {
    capacity = capacity * 2;
    String[] oldNames = names;
    names = new String[capacity];
    System.arraycopy(oldNames, 0, names, 0, size);
    String[] oldTexts = texts;
    texts = new String[capacity];
    System.arraycopy(oldTexts, 0, texts, 0, size);
    Node[] oldNodes = nodes;
    nodes = new Node[capacity];
    System.arraycopy(oldNodes, 0, nodes, 0, size);
    byte[] oldKinds = kinds;
    kinds = new byte[capacity];
    System.arraycopy(oldKinds, 0, kinds, 0, size);
  }

  private void add(final Node name, final TextNode text, final byte kind) {
    if (size == capacity) {
      grow();
    }
    names[size] = name.getTypeName();
    texts[size] = (text == null ? null : text.getTextContent());
    kinds[size] = kind;
    nodes[size] = name;
    size++;
  }

  public String describeAll() {
    return describeRange(start, length);
  }

  public String describeRange(int s, int l) {
    String result = "";
    for (int i = s; i < s + l; i++) {
      // Each line shows the index and the node, then a kind-specific tail; child entries also show
      // their text.
      result += "\n" + i + strings[3] + nodes[i];
      if (kinds[i] == START_ENTRY)
        result += strings[0];
      else if (kinds[i] == END_ENTRY)
        result += strings[1];
      else
        result += strings[2] + texts[i];
    }
    return result;
  }

  private static final String strings[] = {
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare(""))
  };

private static char[] prepare(String s) {char[] a = s.toCharArray();if(a.length==1)a[0]^=0x1d;return a;}

private static String decode(char[] a){for(int i=0,l=a.length;i<l;i++){a[i]^=new int[]{0x74,0x22,0x4d,0x12,0x1d}[i%5];}return new String(a).intern();}
}
