package com.lorsatia.compare;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
  This code, does as it suggests create maps of prefixes to default prefixes,
  also provide mthods for getting the key from a url, and vice versa.
 */
public class PrefixMap extends HashMap {

  private static final String emptyString = "";
  private ComparisonContext settings;
  private String defaultKey;
  private static final String[] strings = {
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars(""))};

  /**
    counter to create unique ids --> state held within the class
   */
  private int counter = 0;

  /**
    dispenser for giving sequences of unique ids, held per instance.
   */
  private String nextId() {
    return "" + counter++;
  }

  public PrefixMap(ComparisonContext s) {
    super();
    settings = s;
  }

  public void init() {
    addMapping(strings[7], strings[0], true);
    addMapping(strings[4], strings[3], true);
    if (settings.getOptions().isEnabled()) {
      addMapping(strings[5], strings[2], true);
      addMapping(strings[1], strings[6], true);
    }
  }

  /**
    add a mapping to our map
   */
  public synchronized void addMapping(String key, String value, boolean cond) {
    boolean b = ComparisonContext.enabled;

    // if this is a new default, specifically here to handle default namespace
    if ((value == null || value.trim().equals(emptyString)) && (defaultKey == null) && cond) {
      defaultKey = key;
      if (!b) return;
    }

    // if our map does not contain the key
    if (!containsKey(key)) {

      // if the value (eg namespace url) is empty or already been mapped, generate an id instead
      if (value == null || value.trim().equals(emptyString) || containsValue(value)) {

        // if the key is empty and the default key is set and is not empty
        if ( (key == null || key.trim().equals(emptyString)) && (defaultKey != null) && (!defaultKey.equals(emptyString))) {
          put(defaultKey, nextId());
          defaultKey = emptyString;
          if (!b) return;
        }

        // an empty key or the default key gets no generated id
        if (key == null || key.trim().equals(emptyString) || key.equals(defaultKey)) return;

        put(key, nextId());
        if (!b) return;
      }

      put(key, value);
    }
  }

  public String getDefaultKey() {
    return defaultKey;
  }

  public String getPrefix(String key, int kind) {
    if (kind == 2 && key.equals(defaultKey)) {
      return emptyString;
    } else {
      return (String)get(key);
    }
  }

  /**
    returns the key mapped to the given value; for an empty value, the default key
    if the kind is 2, otherwise null
   */
  public String getKey(String value, int kind) {
    boolean b = ComparisonContext.enabled;
    if (value.equals(emptyString)) {
      if (defaultKey != null && kind == 2) return defaultKey;
      else return null;
    } else {
      Iterator i = entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        if (entry.getValue().equals(value)) return (String)entry.getKey();

        if (b) break;
      }
      return null;
    }
  }

  private static char[] toChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length == 1) chars[0] ^= 0x4a;
    return chars;
  }

  private static String decode(char[] chars) {
    for (int j = 0; j < chars.length; j++) {
      int key;
      switch (j % 5) {
        case 0:
        key = 89;
        break;
        case 1:
        key = 89;
        break;
        case 2:
        key = 97;
        break;
        case 3:
        key = 96;
        break;
        default:
        key = 74;
        break;
      }
      chars[j] ^= key;
    }
    return new String(chars).intern();
  }

}
