package com.lorsatia.core.sax;

import com.lorsatia.api.ApiException;
import com.lorsatia.compare.Comparison;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.DiffNode;
import com.lorsatia.compare.ElementInfo;
import com.lorsatia.compare.IntStack;
import com.lorsatia.compare.Node;
import com.lorsatia.compare.XmlPrintWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Base class for trees that store a document as flat arrays of values and flags.
 */

abstract class AbstractTree implements Comparison {

  // Storage
  private String name;

  // The tree contains the document in a flat, linear form
  // values[i] stores data for item i
  private int values[] = new int[100];

  // Each item's flag holds its type and a single bit
  private byte flags[] = new byte[100];

  // the marks stack stores the current position when
  // we are building the sequence.
  // The last mark shows the current open item.

  private int size = 0;
  private final static int MAX_CAPACITY = Integer.MAX_VALUE;

  // The possible flag values include a type

  private final static byte TYPE_MASK = 14;
  protected final static byte TYPE_OPEN = 2;   // index of the item after the element
  protected final static byte TYPE_NAME = 4;   // table ref of name
  protected final static byte TYPE_VALUE = 6;  // table ref of attribute name
  protected final static byte TYPE_ATTR = 8;   // table ref of attribute value
  protected final static byte TYPE_TEXT = 10;  // table ref of text

  private IntStack marks = new IntStack();

  protected ComparisonContext tables;

  protected AbstractTree(ComparisonContext tables) {
    marks.push(0);
    this.tables = tables;
  }

  private void pushMark(int value) {
    marks.push(value);
  }

  private int popMark() {
    return marks.pop();
  }

  /** @return true if the marks stack is not empty. */
  protected boolean hasMarks() {
    return marks.hasItems();
  }

  /** @return the top element of the marks stack. */
  protected int peekMark() {
    return marks.peek();
  }

  protected void setMark(int mark) {
    marks.setTop(mark);
  }

  /** Discards all marks. */
  protected void clearMarks() {
    marks = new IntStack();
  }

  /** @param number : index of item */
  public void pushPosition(int number) {
    marks.push(number);
  }

  public void popPosition() {
    marks.pop();
  }

  protected ListIterator markIterator() {
    return marks.toListIterator();
  }

  /** @return the number of items */
  public int size() {
    return size;
  }

  protected int getValue(int index) {
    if (index >= size) {
      throw new IndexOutOfBoundsException(messages[OUT_OF_BOUNDS] + index +
                                          messages[OUT_OF_RANGE] + size);
    }
    return values[index] ;
  }

  protected void setEntry(int index, int ref, byte flag) {
    if (index >= size) {
      throw new IndexOutOfBoundsException(messages[OUT_OF_BOUNDS] + index +
                                          messages[OUT_OF_RANGE] + size);
    }
    values[index] = ref;
    flags[index] = flag;
  }

  /** Adds the data to this Tree.  Increments the index
   *  @param ref : value which can be an offset to a name or attr.
   *  @param flag : value which will indicate the type
   */
  protected void append(int ref, byte flag) {
    if (size + 1L > values.length) {
      if (values.length == Integer.MAX_VALUE) {
        // too many nodes in document
        throw new ApiException (messages[TOO_BIG]);
      }
      int[] temp = values;
      long newCapacity = values.length * 3L / 2L + 1L;
      if (newCapacity > MAX_CAPACITY) newCapacity = MAX_CAPACITY;
      values = new int [ (int) newCapacity ];

      System.arraycopy(temp, 0, values, 0, size);
      byte[] temp2 = flags;
      flags = new byte[(int) newCapacity];
      System.arraycopy(temp2, 0, flags, 0, size);
    }
    values[size] = ref;
    flags[size] = flag;
    size++ ;
  }

  /** @return the number of items */
  protected int length() {
    return size();
  }

  /** @return name of this tree */
  public String getName() {
    return name;
  }

  /** @param name : name of this tree */
  public void setName(String name) {
    this.name = name;
  }

  /** @param index is an index to a start of an item
   *  @return true if the single bit of the flag is set */
  public boolean isSingle(int index) {
    return ((flags[index] % 2) == 1);
  }

  /** @param index is an index to a start of an item
   *  @return true if the item is of type OPEN */
  public boolean isOpen(int index) {
    return typeOf(index) == TYPE_OPEN;
  }

  /** @param index is an index to a start of an item
   *  @return true if the item is of type NAME */
  public boolean isName(int index) {
    return typeOf(index) == TYPE_NAME;
  }

  /** @param index is an index to a start of an item
   *  @return true if the item is of type VALUE */
  public boolean isValue(int index) {
    return typeOf(index) == TYPE_VALUE;
  }

  /** @param index is an index to a start of an item
   *  @return true if the item is of type ATTR */
  public boolean isAttr(int index) {
    return typeOf(index) == TYPE_ATTR;
  }

  /** @param index is an index to a start of an item
   *  @return true if the item is of type TEXT */
  public boolean isText(int index) {
    return typeOf(index) == TYPE_TEXT;
  }

  /** @param index is an index to a start of an item
   *  @return true if the value of the item is -1 */
  public boolean isDeleted(int index) {
    return (getValue(index) == -1);
  }

  /** @param index is an index to a start of an item of type OPEN
   *  @param ref is the reference to a Node Item id
   *  @return true if the item is OPEN and its name ref equals ref */
  public boolean matches(int index, int ref) {
      if (!isOpen(index)) {
      return false;
    }
    return getRef(index + 1) == ref;
  }

  /** @param index is an index to a start of an item
   *  @return true if the name item is single or its run of VALUE items
   *  ends on a single VALUE item */
  public boolean isBlank(int index) {
    index++;
    if (isSingle(index)) {
      return true;
    }
    index++;
    while (isValue(index) && !isSingle(index)) {
      index = nextIndex(index);
    }
    return isValue(index);
  }

  /** @param index is an index to a start of an item
   *  @return false if the item is single or the items after it end on a VALUE item */
  public boolean isEmptyRange(int index) {
    if (isOpen(index)) {
      index++;
    }
    if (isSingle(index)) {
      return false;
    }
    while (true) {
      index = nextIndex(index);
      if (!isSingle(index) && isValue(index)) {
        continue;
      }
      break;
    }
    if (isValue(index)) {
      return false;
    }
    return true;
  }

  /** @param index is an index to a start of an item
   *  @return the index to start of the next item or 0 if none */
  public int nextIndex(int index) {
    if (isOpen(index)) {
      // an OPEN item stores the index of the item after its content
      return getValue(index);
    } else if (isValue(index)) {
      // a VALUE item is followed by its ATTR item
      return index + 2 ;
    }
    return index + 1 ;
  }

  /** @param index is an index to a start of an item
   *  @return the index to start of the item after all children of the index */
  public int endOf(int index) {
    if (isName(index)) {
      // follow the name and value pairs to the end
      index++;
      while (isValue(index)) {
        index = nextIndex(index);
      }
      return index;
    }
    // otherwise value or text ref or open ref
    return nextIndex( index);
  }

  /** @param index is an index to a start of an item
   *  @return the number of children of the type VALUE at the next index */
  public int countChildren(int index) {
    int count = 0 ;
    index++;
    if (isSingle(index)) {
      return count;
    }
    index++;
    boolean stop = false;
    while (!stop) {
      if (isValue(index)) {
        count++;
      }
      if (isSingle(index) || !isValue(index)) {
        stop = true;
      }
      if (!stop) {
        index = nextIndex(index);
      }
    }
    return count;
  }

  /** @param index is an index to a start of an item
   *  @return the reference of the index */
  public int getRef(int index) {
    return getValue(index);
  }

  /** @param index is an index to a start of an item
   *  @return the value of the lookup name at the index */
  public String getNameString(int index) {
    return tables.leftNodes.stringAt(getValue(index));
  }

  /** @param index is an index to a start of an item of type VALUE
   *  @return the value of the key at the index */
  public int getKey(int index) {
    return getValue(index)  ;
  }

  /** @param index is an index to a start of an item of type VALUE
   *  @return the string of the key at the index */
  public String getKeyString(int index) {
    return tables.rightNodes.stringAt(getValue(index));
  }

  /** @param index is an index to a start of an item of type ATTR
   *  @return the value of the offset at the index */
  public int getOffset(int index) {
    return getValue(index) ;
  }

  /** @param index is an index to a start of an item
   *  @return the string of the value at the index */
  public String getValueString(int index) {
    return tables.rightNodes.stringAt(getValue(index));
  }

  /** @param index is an index to a start of an item
   *  @return the value of position index - no string */
  public int getCode(int index) {
    return getValue(index);
  }

  /** @param index is an index to a start of an item
   *  @return the value of position index - string */
  public String getCodeString(int index) {
    return tables.matchedNodes.stringAt(getValue(index));
  }

  /** @param index is an index to a start of an item of type OPEN
   *  @param childName the key to look for
   * @return true if a VALUE child has the key */
  public boolean hasChild(int index, String childName) {
    int key = tables.rightNodes.intern(childName);
    if (hasChildren(index + 1)) {
      // go from OPEN to the first VALUE
      index += 2;
      boolean stop = false ;
      while (!stop) {
        if (!(getKey(index) != key)) {
          return  true;
        }
        stop = isSingle(index);
        if (!stop) {
          index = nextIndex(index);
          stop = !isValue(index);
        }
      }
    }
    return false;
  }

  /** @param index is an index to a start of an item of type OPEN
   *  @param key the key to look for
   * @return the offset stored after the key, or -1 if the key is not present */
  public int indexOfKey(int index, int key) {
    if (hasChildren(index + 1)) {
      // go from OPEN to the first VALUE
      index += 2;
      boolean stop = false ;
      while (!stop) {
        if (!(getKey(index) != key)) {
          return  getOffset(index + 1);
        }
        stop = isSingle(index);
        if (!stop) {
          index = nextIndex(index);
          stop = !isValue(index);
        }
      }
    }
    return   -1;
  }

  /** @return the ComparisonContext (tables) for this tree */
  public ComparisonContext getContext() {
    return tables;
  }

  /**
   * Looks for the key among the VALUE children and compares the offset stored after it.
   * @param index is an index to a start of an item of type OPEN
   * @param key
   * @param offset
   * @return true if the key exists and its offset matches
   */
  public boolean hasEntry(int index, int key, int offset) {
    if (hasChildren(index + 1)) {
      // go from OPEN to the first VALUE
      index += 2;
      boolean stop = false;
      while (!stop) {
        if (! (getKey(index) != key)) {
          // key first then offset
          return getOffset(index + 1) == offset;
        }
        stop = isSingle(index);
        if (!stop) {
          index = nextIndex(index);
          stop =  ! (isValue(index));
        }
      }

    }
    return false;
  }

  protected void addEntry(int nameRef) {
    int mark = peekMark();
    int total = length();
    // point the open item at the entry that is added now
    if (mark != 0 && isOpen(mark)) {
      setEntry(mark, length(), TYPE_OPEN);
    }
    setMark(total);
    // push start of this open on marks
    pushMark(total + 1);
    // the OPEN value is set when the element is closed
    append(0, TYPE_OPEN);
    append(nameRef, TYPE_NAME);
  }

  /** @param name the name of the new element */
  public void addName(String name) {
    int nameRef = tables.leftNodes.intern(name);
    addEntry(nameRef);
  }

  /**
   * @param source the element whose name is added
   */
  public void addElement(Node source) {
    addEntry(((ElementNode)source).nameIndex);
  }

  /**
   * Pops the current mark and sets the single bit on that item's flag.
   */
  public void closeElement() {
    int i = popMark(); // get last mark
    setEntry(i, getValue(i), (byte) (flags[i] + 1));
  }

  /**
   * Appends a VALUE/ATTR pair and marks its position.
   */
  protected void addPair(int firstRef, int lastRef) {
    setMark(length());
    append(firstRef, TYPE_VALUE);
    append(lastRef, TYPE_ATTR);
  }

  /** @param declaration the pair to add */
  public void addDeclaration(ElementInfo declaration) {
    addPair(((NameRef)declaration).getStart(), ((NameRef)declaration).getEnd());
  }

  public void setParameter(String key, String value) {
    addPair(tables.rightNodes.intern(key), tables.rightNodes.intern(value));
  }

  public void addText(String value) {
    int mark = peekMark();
    int total = length();
    if (isOpen(mark)) {
      setEntry(mark, total, TYPE_OPEN);
    }
    append(tables.matchedNodes.intern(value), TYPE_TEXT);

    setMark(total);
  }
  /**
   * Points the open item at the end of the group and appends the end marker.
   */
  protected void closeGroup(int startValue) {
    int mark = peekMark();
    if (isOpen(mark)) {
      setEntry(mark, length(), TYPE_OPEN);
    }
    setMark(length());
    append(-1, ( byte) -1); // set all bits on
  }

  /** @param index is an index to a start of an item
   *  @return true if the item is not single and is followed by a VALUE item. */
  public boolean hasChildren(int index) {
    if (isSingle(index)) {
      return false;
    }
    return isValue(index + 1);
  }

  /** @param index is an index to a start of an item
   *  @param key reference - the next is always the value
   *  @return true if the index matches the key */
  public boolean matchesName( int index, int key) {
    if (isValue(index)) {
      return getKey(index) == key;
    }
    return false;
  }

  /** @param index is an index to a start of an item
   *  @param offset
   *  @return true if the item is ATTR and its offset matches */
  public boolean matchesOffset(int index, int offset) {

      if (!isAttr(index)) {
      return false;
    }
    return getOffset(index) == offset;
  }

  /**
   * @return the offset stored after the VALUE child with the key, or -1
   */
  protected int findIndex(int parent, int key) {
    parent++;
    if (isSingle(parent)) {
      return -1;
    }
    boolean match = false;
    while (true) {
      parent = nextIndex(parent);
      match = ( isValue(parent) && (getKey(parent) == key));
      if (!match && !isSingle(parent)) {
        continue;
      }
      break;
    }
    if (match) {
      return getOffset(parent + 1);
    }
    return -1;
  }

  /**
   * @param option index of an item of type OPEN
   * @param key name of the child
   * @return the child with the name or null
   */
  public ElementInfo getChild(int option, String key) {
    Map lookup = getChildMap(option);
    ElementInfo result = null;
    if (lookup.containsKey(key)) {
      result = (ElementInfo) lookup.get(key);
    }
    return result;
  }
  /**
   * Prints the element at option and its content.
   * @param out the writer
   * @param option index of an item of type OPEN
   */
  protected void emit(XmlPrintWriter out, int option) {
    int size = 0;
    option++;
    String text = getElement(option - 1).getValue();
    if (isSingle(option)) {
      out.printTextWithEnd(text);
      return;
    }
    if ((!hasChildren(option))) {
      out.printText(text);
    } else {
      out.printTextInline(text);
      option++;
      while (true) {
        ElementInfo a = (ElementInfo) getItem(option);
        out.printPair(a.getQualifiedName(), a.getValue());
        boolean stop = isSingle(option);
        if (!stop) {
          option = nextIndex(option);
        }
        if (!stop && isValue(option)) {
          continue;
        }
        if (isValue(option)) {
          out.printTextEnd();
          return;
        }
        out.printLineEnd();
        break;
      }
    }
    while (true) {
      if (isOpen(option)) {
        emit(out, option);
      } else if (isText(option)) {
        String textData = getCodeString(option);
        if (textData.length() >= 100) {
          out.printTag(textData);
        } else {
          out.printEscaped(textData);
        }
      }
      boolean stop = isSingle(option);
      if (!stop) {
        option = nextIndex(option);
        if (option == 0) {
          stop = true;
        }
      }
      if (stop) {
        out.printRaw(text);
        return;
      }
    }
  }
  protected byte typeOf(int index) {
    return  (byte) (flags[index] & TYPE_MASK);
  }

  /** @param index is an index to a start of an item of type OPEN
   *  @return a Set of NameRef items for each of the children */
  public Set getChildren(int index) {
    if (!isOpen(index)) {
      throw new IllegalArgumentException( messages[NOT_AN_ELEM]);
    }
    Set result = new HashSet();
    index += 2;
    while (index < size && isValue(index)) {
      NameRef nameRef = new NameRef (this, index);
      result.add(nameRef);
      index += 2;
    }
    return result;
  }

  /** @param index is an index to a start of an item of type OPEN
   *  @return a Map of name Strings to NameRef entries
   */
  public Map getChildMap(int index) {
    if (!isOpen(index)) {
      throw new IllegalArgumentException( messages[NOT_AN_ELEM]);
    }
    Map result = new HashMap();
    index += 2;
    while (index < size && isValue(index)) {
      result.put(tables.rightNodes.stringAt(getValue(index)), new NameRef (this, index));
      index += 2;
    }
    return result;
  }

  /** @return root node or null if none */
  public Node getRoot() {
    ElementNode    root = null;
    if (size > 0) {
      root = new ElementNode(this, 0);
    }
    return  root;
  }

  /** @return element node or null if not open flag at index
   * @param index */
  public Node getElement(int index) {
    ElementNode    elem = null;
    if (isOpen(index)) {
      elem = new ElementNode(this, index);
    }
    return  elem;
  }

  /** @return DiffNode or null if not (open text or value)
   * @param index */
  public    DiffNode getItem(int index) {
    DiffNode     item = null;
    if (isOpen(index)) {
      item = new ElementNode(this, index);
    } else if (isText(index)) {
      item = new AttributeNode(this, index);
    } else if (isValue(index)) {
      item = new NameRef(this, index);
    }
    return  item;
  }

  /** prints out for debugging */
  public void dump() {
    String text = messages[EMPTY_ENTRY];
    String d = messages[EMPTY_ENTRY];
    int i = 0;
    while (i < size) {
      switch (typeOf(i)) {
        case TYPE_OPEN:
          text = messages[OPEN];
          d = messages[INDEX] + values[i];
          break;
        case TYPE_NAME:
          text = messages[NAME];
          d = tables.leftNodes.stringAt(values[i]);
          break;
        case TYPE_VALUE:
          text = messages[VALUE];
          d = tables.rightNodes.stringAt(values[i]);
          break;
        case TYPE_ATTR:
          text = messages[ATTR];
          d = tables.rightNodes.stringAt(values[i]);
          break;
        case TYPE_TEXT:
          text = messages[TEXT];
          d = tables.matchedNodes.stringAt(values[i]);
          break;
        case 12:
          text = messages[OTHER];
          d = messages[RAW_VALUE] + values[i];
          break;
        case TYPE_MASK:
          text = messages[DELETED];
          d = messages[RAW_VALUE] + values[i];
          break;
        default:
          // other types keep the previous labels
          break;
      }
      System.out.println(("" + i) + messages[SELECTION] + values[i] + "" + flags[i] +
                         " " + text + " " + d);
      i++;
    }
}

  // indices into messages array
  private final static int NOT_AN_ELEM = 0;
  private final static int TOO_BIG = 1;
  private final static int OUT_OF_BOUNDS = 2;
  private final static int OUT_OF_RANGE = 3;
  private final static int EMPTY_ENTRY = 4;
  private final static int NAME = 5;
  private final static int SELECTION = 6;
  private final static int OTHER = 7;
  private final static int VALUE = 8;
  private final static int ATTR = 9;
  private final static int DELETED = 10;
  private final static int INDEX = 11;
  private final static int TEXT = 12;
  private final static int RAW_VALUE = 13;
  private final static int OPEN = 14;

  private static final String[] messages =
  { decrypt(toChars("")),
    decrypt(toChars("")),
    decrypt(toChars("")),
    decrypt(toChars(""))
  ,     decrypt(toChars("")),
    decrypt(toChars("")),
    decrypt(toChars("")),
    decrypt(toChars(""))
    ,     decrypt(toChars("")),
    decrypt(toChars("")),
    decrypt(toChars("")),
    decrypt(toChars(""))
    ,
    decrypt(toChars(""))
    ,
      decrypt(toChars("")),
      decrypt(toChars(""))
      };

  private static char [] toChars (String s) {
        char[] values = s.toCharArray();
        if (values.length == 1) {
            /* short strings get an extra mask on the first character */
            values[0] ^= 0x7E;
        }
        return values;
    }

    private static String decrypt(char[] bytes) {
        /* hardcoded key */
        for (int j = 0, len = bytes.length; j < len; j++) {
            switch (j % 5) {
                case 0:
                    bytes[j] ^= 0x0C;
                    break;
                case 1:
                    bytes[j] ^= 0x31;
                    break;
                case 2:
                    bytes[j] ^= 0x6B;
                    break;
                case 3:
                    bytes[j] ^= 0x5C;
                    break;
                default:
                    bytes[j] ^= 0x7E;
                    break;
            }
        }
        return new String(bytes).intern();
    }

}
