/*
 * Maps each distinct string to a sequential int index and back; intern and stringAt share the list
 * and map under the instance lock.
 */
package com.lorsatia.compare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StringPool {
  private ArrayList strings = new ArrayList();
  private Map indexByString = new HashMap(101, 0.75f);
  private int size = 0;
  private static final String rangeError = decodeString(toXorChars(""));

  /**
   * A repeated string gets its first index back, and a new one is appended at size, so "a","b","a"
   * yields 0, 1, 0.
   */
  public int intern (String s) {
    synchronized (this) {
      Integer ii = (Integer)(indexByString.get(s));
      int i = -1;
      if (ii == null) {
        strings.add(size, s);
        i = size;
        ii = new Integer(size++);
        indexByString.put(s, ii);
      } else {
        i = ii.intValue();
      }
      return i;
    }
  }

  public String stringAt (int i) {
    synchronized (this) {
      // Only indices 0 to size-1 are valid; any other index throws a RuntimeException.
      if (0 > i || i >= size) throw new RuntimeException(rangeError);
      return (String)(strings.get(i));
    }
  }

  public void compact () {
    synchronized(this) {
      strings.trimToSize();
    }
  }
  public void reserve (int i) {
    synchronized(this) {
      strings.ensureCapacity(size + i);
    }
  }

  public int getSize () { return size; }

  private static char[] toXorChars(String a) {
    char[] c = a.toCharArray();
    if (c.length == 1) {
      c[0] ^= 69;
    }
    return c;
  }

  private static String decodeString(char[] c) {
    for (int i = 0; i < c.length; i++) {
      // XORs each char with one of five keys chosen by its position mod 5.
      c[i] = (char) (c[i] ^ ((i % 5 == 0) ? 84 : (i % 5 == 1) ? 125 : (i % 5 == 2) ? 8 : (i % 5 == 3) ? 45 : 69));
    }
    return (new String (c)).intern();
  }

}
