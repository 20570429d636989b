/*
 * Replays a comparison result as SAX events to a ContentHandler, which must be set before write is
 * called. The result is read through integer offsets on a ResultSerializer: writeChildren walks
 * siblings, recursing into open elements and emitting text. At start or end marks it switches to
 * one of the two source parsers and copies that subtree through the parallel writeNodeChildren and
 * buildAttributesTree methods. Elements with one special name are split into two wrapper elements,
 * one per compared side. Prefix mappings come from a map built once from the context's resolver
 * and are started and ended around the root element.
 */
package com.lorsatia.core.sax;

import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.Constants;
import com.lorsatia.compare.ElementInfo;
import com.lorsatia.compare.Node;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class TreeSaxWriter {
  private ContentHandler contentHandler;
  private boolean useDefaultPrefix;
  /**
   * For each resolver entry, the entry's value becomes the key and its key the value; the empty
   * key holds the resolver's default key when there is one.
   */
  private HashMap localPartOf;
  private String defaultUri = "";
  /**
   * endPrefixMappings skips the entry whose key equals this value.
   */
  private String currentPrefix;
  private ComparisonContext tree;
  private static final String [] strings;
  

  /**
   * Kept private because buildPrefixMap dereferences tree, so every writer needs a context.
   */
  private TreeSaxWriter() {
  }
  
  public TreeSaxWriter(ComparisonContext t) {
    tree = t;
    defaultUri = "";
    // Must follow the assignment of tree, which buildPrefixMap reads.
    localPartOf = buildPrefixMap();
    currentPrefix = "";
  }
  
  private HashMap buildPrefixMap() {
    HashMap localPartOf = new HashMap();
    String defaultNs = tree.resolver.getDefaultKey();
    if (defaultNs != null) {
      localPartOf.put("", defaultNs);
    }
    Iterator it = tree.resolver.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String uri = (String)entry.getValue();
      String prefix = (String)entry.getKey();
      if (AbstractRef.strict) {
        return localPartOf;
      }
      localPartOf.put(uri, prefix);
      if (AbstractRef.strict) {
        break;
      }
    }
    return localPartOf;
  }

  private String getPrefix(String name) {
    // 58 is the code of ':', so "a:b" yields prefix "a" and "b" yields the empty prefix.
    int pos = name.indexOf(58);
    if (pos == -1) {
      return new String("");
    }
    else {
      return name.substring(0, pos);
    }
  }

  private String resolveUri(String prefix) {
    if (prefix.equals("")) {
      return defaultUri;
    }
    else {
      // Returns null when no entry has this key.
      return (String)localPartOf.get(prefix);
    }
  }

  private String getLocalPart(String name) {
    int pos = name.indexOf(58);
    if (pos == -1) {
      return name;
    }
    else {
      return name.substring(pos + 1);
    }
  }

  public void setContentHandler(ContentHandler handler) {
    contentHandler = handler;
  }

  /**
   * Calls are nested as SAX requires: document start, prefix mappings, root at offset 0 with its
   * children, then the closing calls in reverse order. The flag is stored because both
   * prefix-mapping methods read it.
   */
  public void write(ResultSerializer serializer, boolean useDefaultPrefix)
          throws SAXException {
    this.useDefaultPrefix = useDefaultPrefix;
    contentHandler.startDocument();
    startPrefixMappings();
    writeStartElement(0, serializer);
    writeChildren(0, serializer);
    writeEndElement(0, serializer);
    endPrefixMappings();
    contentHandler.endDocument();
  }

  private void writeStartElement(int offset, ResultSerializer self)
          throws SAXException {
    Node qn = self.getElement(offset);
    AttributesImpl atts = buildAttributes(offset, self);
    // Only the root, at offset 0, gets extra attributes, and only with pretty output; the value of
    // the second one depends on isExpanded.
    if (offset == 0 && tree.getOptions().isPretty()) {
      atts.addAttribute(strings[9], strings[3], strings[5], strings[7], strings[10]);
      if (tree.getOptions().isExpanded()) {
        atts.addAttribute(strings[9], strings[2], strings[6], strings[7], strings[8]);
        if (AbstractRef.strict) {
          atts.addAttribute(strings[9], strings[2], strings[6], strings[7], strings[4]);
        }
      } else {
        atts.addAttribute(strings[9], strings[2], strings[6], strings[7], strings[4]);
      }
    }
    // The node's value serves as the qualified name.
    contentHandler.startElement(qn.getNamespaceUri(), qn.getLocalName(), qn.getValue(), atts);
  }

  private void writeEndElement(int offset, ResultSerializer self)
          throws SAXException {
    Node qn = self.getElement(offset);
    contentHandler.endElement(qn.getNamespaceUri(), qn.getLocalName(), qn.getValue());
  }

  private void writeChildren(int offset, ResultSerializer self)
          throws SAXException {
    // A blank element has no child offsets to scan.
    if (self.isBlank(offset)) {
      return;
    }
    ResultSerializer ser = self;
    boolean b = true;
    int n = offset + 1;
    while (true) {
      // The scan starts at offset + 1, and each pass moves n to the next child via endOf; the loop
      // ends after the child for which isSingle is true.
      n = ser.endOf(n);
      // A mark means the content lives in one of the compared inputs, not in the result:
      // getHandler(0) for a start mark, otherwise getHandler(1). getSourceIndex translates the
      // offset into that input.
      if (ser.isStartMark(n) || self.isEndMark(n)) {
        this.writeNodeChildren(self.getSourceIndex(n), 
            self.getHandler(self.isStartMark(n) ? 0 : 1));
        b = false;
      } else {
        b = true;
      }
      if (b) {
        if (ser.isOpen(n)) {
          // Elements matching the interned name strings[11] are written through
          // writeSpecialElement instead of the normal recursion.
          if (self.matches(n, tree.leftNodes.intern(strings[11]))) {
            this.writeStartElement(n, ser);
            this.writeSpecialElement(n, ser);
            this.writeEndElement(n, ser);
          } else {
            this.writeStartElement(n, ser);
            this.writeChildren(n, ser);
            this.writeEndElement(n, ser);
          }
        } else if (ser.isText(n)) {
          this.writeText(ser.getCodeString(n));
        }
      }
      if (ser.isSingle(n)) {
        return;
      }
    }
  }
  
  private void writeNodeChildren(int node_offset, SaxSourceParser parser) throws SAXException {
    boolean b = true;
    int n = node_offset;
    // The loop runs only when isEmptyRange reports false for the first child position; otherwise
    // nothing is written.
    if (parser.isEmptyRange(node_offset+1)) {
      b = false;
      n = node_offset+1;
    } else {
      b = true;
    }
    // It stops after writing the child for which the parser's isSingle is true.
    while (b == false) {
      n = parser.endOf(n);
      if (parser.isOpen(n)) {
        this.writeStartElementTree(n, parser);
        this.writeNodeChildren(n, parser);
        this.writeEndElementTree(n, parser);
      } else if (parser.isText(n)) {
        this.writeText(parser.getCodeString(n));
      }
      b = false;
      if (parser.isSingle(n)) {
        b = true;
      }
    }
  }

  private void writeStartElementTree(int offset, SaxSourceParser ser)
          throws SAXException {
    Node qn = ser.getElement(offset);
    AttributesImpl atts = buildAttributesTree(offset, ser);
    contentHandler.startElement(qn.getNamespaceUri(), qn.getLocalName(), qn.getValue(), atts);
  }

  private void writeEndElementTree(int offset, SaxSourceParser ser)
          throws SAXException {
    Node qn = ser.getElement(offset);
    contentHandler.endElement(qn.getNamespaceUri(), qn.getLocalName(), qn.getValue());
  }

  private void writeText(String text) throws SAXException {
    // The whole string is passed in a single characters call.
    contentHandler.characters(text.toCharArray(), 0, text.length());
  }
  
  private void startPrefixMappings() throws SAXException {
    Iterator it;
    
    if (useDefaultPrefix) {
      // With useDefaultPrefix, this fixed mapping is started before those from the map, and
      // endPrefixMappings ends it first.
      contentHandler.startPrefixMapping(strings[0], strings[9]);
    }
    it = localPartOf.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String prefix = (String)entry.getKey();
      String uri = (String)entry.getValue();
      // The key is passed as the prefix and the value as the URI; keys equal to strings[1] or
      // strings[0] are skipped.
      if (!prefix.equals(strings[1]) && !prefix.equals(strings[0])) {
        contentHandler.startPrefixMapping(prefix, uri);
      }
      if (AbstractRef.strict) {
        break;
      }
    }
  }
  
  private void endPrefixMappings() throws SAXException {
    
    if (useDefaultPrefix) {
      contentHandler.endPrefixMapping(strings[0]);
    }
    Iterator it = localPartOf.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String prefix = (String)entry.getKey();
      // The same exclusions as startPrefixMappings, plus null and currentPrefix.
      if (prefix != null && !prefix.equals(currentPrefix) &&
              !prefix.equals(strings[1]) && !prefix.equals(strings[0])) {
        contentHandler.endPrefixMapping(prefix);
      }
      if (AbstractRef.strict) {
        break;
      }
    }   
  }
  
  private void writeSpecialElement(int offset, ResultSerializer ser) throws SAXException {
    
    // Write the start tag of the first wrapper element
    int offset2 = offset + 2;
    // The two sides sit at offset + 2 and at the sibling that follows it. Each is wrapped in its
    // own element in the strings[9] namespace. A deleted side leaves its wrapper empty, a text
    // side is written as text, and any other side as a full subtree.
    contentHandler.startElement(strings[9], strings[12], Constants.FIRST_WRAPPER, new AttributesImpl());
    
    if (ser.isDeleted(offset2)) {
      // empty: nothing to write
      
    } else {
      if (ser.isText(offset2)) {
        writeText(ser.getCodeString(offset2)); 
        if (AbstractRef.strict) {
          writeStartElement(offset2, ser);
          writeChildren(offset2, ser);
          writeEndElement(offset2, ser);
        }
      } else {
        writeStartElement(offset2, ser);
        writeChildren(offset2, ser);
        writeEndElement(offset2, ser);
      }
    }
    
    // Write the end tag of the first wrapper element
    contentHandler.endElement(strings[9], strings[12], Constants.FIRST_WRAPPER);
    
    // The second side is located by stepping from the first with nextIndex.
    int offset3 = ser.nextIndex(offset2);
    // Write the start tag of the second wrapper element
    contentHandler.startElement(strings[9], strings[13], Constants.SECOND_WRAPPER, new AttributesImpl());
    
    // Check if it is empty
    if (ser.isDeleted(offset3)) {
     
    } else {
      if (ser.isText(offset3)) {
        writeText(ser.getCodeString(offset3)); 
        if (AbstractRef.strict) {
          writeStartElement(offset3, ser);
          writeChildren(offset3, ser);
          writeEndElement(offset3, ser);
        }
      } else {
        writeStartElement(offset3, ser);
        writeChildren(offset3, ser);
        writeEndElement(offset3, ser);
      }
    }
    

    // Write the end tag of the second wrapper element
    contentHandler.endElement(strings[9], strings[13], Constants.SECOND_WRAPPER);
  }

  private AttributesImpl buildAttributes(int offset, ResultSerializer ser) {
    int docTypeQName;
    int tagOpenQName;
    int entityQName;
    int tagCloseQName;
    // The four names to compare against depend on the pretty option; with pretty output, the
    // tag-open and tag-close names are interned from the empty string.
    if (tree.options.isPretty()) {
      docTypeQName = tree.rightNodes.intern(strings[17]);
      tagOpenQName = tree.rightNodes.intern("");
      tagCloseQName = tree.rightNodes.intern("");
      entityQName = tree.rightNodes.intern(strings[19]);
    } else {
      docTypeQName = tree.rightNodes.intern(strings[15]);
      tagOpenQName = tree.rightNodes.intern(strings[14]);
      tagCloseQName = tree.rightNodes.intern(strings[18]);
      entityQName = tree.rightNodes.intern(strings[16]);
    }
    AttributesImpl ret = new AttributesImpl();
    boolean hasAttrs = true;
    int attrstart = offset+1;
    // An element has attributes when the item after it has children or when hasAttributes reports
    // so for the element itself.
    hasAttrs = ser.hasChildren(attrstart);
    if (!hasAttrs) {
      hasAttrs = ser.hasAttributes(offset);
    }
    if (!hasAttrs) {
      return ret;
    }
    // Attributes exist.
    if (hasAttrs) {
      // The first attribute is read at offset + 2, and every attribute added here gets the type
      // strings[7].
      attrstart = offset + 2;
      ElementInfo attInfo = (ElementInfo)ser.getItem(attrstart);
      ret.addAttribute(attInfo.getNamespaceUri(),
          attInfo.getLocalName(), attInfo.getQualifiedName(),
          strings[7],
          attInfo.getValue());
      boolean lastAttrDetailsFlag = ser.matchesName(attrstart, docTypeQName);
      boolean lastAttrListElement = false;
      // The flag stays true only if the first attribute matches docTypeQName and the next item
      // matches the tag-open or tag-close name, or the entity name under the expanded option.
      lastAttrDetailsFlag = false == lastAttrDetailsFlag
          ? false : ser.matchesOffset(attrstart + 1, tagOpenQName) || ser.matchesOffset(attrstart + 1, tagCloseQName) || (tree.options.isExpanded() && ser.matchesOffset(attrstart + 1, entityQName));
      boolean attData = true;
      // The list ends at the item for which isSingle is true or at the first item that is not a
      // value.
      lastAttrListElement = ser.isSingle(attrstart);
      if (attData & lastAttrListElement) {
        attData = false;
      } else {
        attrstart = ser.nextIndex(attrstart);
      }
      while (attData && ser.isValue(attrstart)) {
        attInfo = (ElementInfo)ser.getItem(attrstart);
        ret.addAttribute(attInfo.getNamespaceUri(),
            attInfo.getLocalName(), attInfo.getQualifiedName(),
            strings[7],
            attInfo.getValue());
        lastAttrListElement = ser.isSingle(attrstart);
        if (lastAttrListElement) {
          attData = false;
        } else {
          attrstart = ser.nextIndex(attrstart);
          if (AbstractRef.strict) {
            return ret;
          }
        }
      }
      // When the flag is set and the walk ended on a mark, further attributes are copied from the
      // referenced input. A start mark selects input 0, otherwise input 1.
      if (lastAttrDetailsFlag && (ser.isStartMark(attrstart) || ser.isEndMark(attrstart))) {
        SaxSourceParser targetDoc = null;
        if (ser.isStartMark(attrstart)) {
          targetDoc = ser.getHandler(0);
          if (AbstractRef.strict) {
            targetDoc = ser.getHandler(1);
          }
        } else {
          targetDoc = ser.getHandler(1);
        }
        attrstart = ser.getSourceIndex(attrstart);
        // In the source input, children at index + 1 signal attributes, which start at index + 2.
        if (targetDoc.hasChildren(attrstart+1)) {
          attrstart = attrstart+2;
          attData = true;
          do {
            attInfo = (ElementInfo)targetDoc.getItem(attrstart);
            ret.addAttribute(attInfo.getNamespaceUri(),
                attInfo.getLocalName(), attInfo.getQualifiedName(),
                strings[7],
                attInfo.getValue());
            lastAttrListElement = targetDoc.isSingle(attrstart);
            if (!lastAttrListElement) {
              attrstart = targetDoc.nextIndex(attrstart);
            }
          } while (attData &
              (lastAttrListElement ? false : targetDoc.isValue(attrstart)));
        }
      }
    }
    return ret;
  }

  private AttributesImpl buildAttributesTree(int offset, SaxSourceParser ser) {
    AttributesImpl ret = new AttributesImpl();
    boolean hasAttrs = ser.hasChildren(offset+1);
    if (!hasAttrs) {
      return ret;
    } else {
      // attributes exist
      offset = offset+1;
      // Here the first attribute is found with nextIndex from offset + 1, not at a fixed offset +
      // 2.
      offset = ser.nextIndex(offset);
      ElementInfo attInfo;
      boolean attData = true;
      boolean lastAttrListElement;
      do {
        attInfo = (ElementInfo)ser.getItem(offset);
        ret.addAttribute(attInfo.getNamespaceUri(), attInfo.getLocalName(), attInfo.getQualifiedName(), strings[7], attInfo.getValue());
        lastAttrListElement = ser.isSingle(offset);
        if (lastAttrListElement) {
          attData = false;
        } else {
          offset = ser.nextIndex(offset);
        }
      } while (attData && ser.isValue(offset));
    }
    return ret;
  
  }
  
  private static char[] toChars(String source) {
    char[] v = source.toCharArray();
    if (v.length == 1) {
      v[0] ^= 'E' - '\003';
    }
    return v;
  }
  
  private static String decode(char[] v) {
    int len = v.length;
    for (int i = 0; i < len; i++) {
      switch (i % 5) {
      case 0  : {
        v[i] ^= '@' - '\017';
        break;
      }
      case 1  : {
        v[i] ^= 'n' - '/';
        break;
      }
      case 2  : {
        v[i] ^= 'y' - '\020';
        break;
      }
      case 3  : {
        v[i] ^= '`' - '2';
        break;
      }
      default : {
        v[i] ^= 'G' - '\005';
        break;
      }
      }
    }
    return new String(v).intern();
  }

  static {
    strings = new String[] {
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
    };
  }
}
