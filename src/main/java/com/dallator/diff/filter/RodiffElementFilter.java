package com.dallator.diff.filter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Post-processes diff output: strips rodiff markup attributes below
 * ignored elements, skips deleted content there, and removes ignored
 * attributes from the old/new attribute lists.
 */

public class RodiffElementFilter extends XMLFilterImpl {
  /**
   * Created in startDocument. It is non-empty while inside an ignored element, and endElement
   * needs startDocument to have run first. A start tag that is skipped is pushed as null.
   */
  Stack elementStack = null;
  StringBuffer scratch = new StringBuffer();
  public RodiffElementFilter() {
  }
  /**
   * Filter character data events.
   *
   * Character data inside a deleted element is dropped.
   */
  public void characters(char ary[], int start, int length)
  throws SAXException
  {
    // While deleting is set, all text is dropped until the deleted element ends.
    if (!deleting)
      super.characters(ary, start, length);
  }





  /**
   * Filter an end document event.
   */
  public void endDocument ()
  throws SAXException
  {
      super.endDocument();
  }

  /**
   * Filter an end element event.
   */
  public void endElement (String uri, String localName, String qName)
  throws SAXException
  {
    // Pops only when the stack is non-empty, so elements outside an ignored subtree do not
    // underflow it.
    skipping = false;
    if (elementStack.size() != 0){
      skipping = (null == elementStack.pop());
    }
    // A start tag that was skipped has its end tag skipped as well. Deleting ends with the element
    // that started it.
    if (!skipping)
      super.endElement(uri, localName, qName);
    if (elementStack.size() < deletingDepth)
      deleting = false;
  }



  /**
   * Filter a start document event.
   */
  public void startDocument ()
  throws SAXException
  {
    super.startDocument();
    elementStack = new Stack();
  }
  
  

  /**
   * Filter a start element event.
   */
  public void startElement (String uri, String localName,
  String qName, Attributes atts)
  throws SAXException
  {
    // This is true whenever the ignore-element attribute is present, whatever its value.
    boolean foundIgnoreElementName = "true".equalsIgnoreCase(atts.getValue(ignoreElementName) == null ? "false" : "true");
    if (foundIgnoreElementName){
      // Pushing starts the ignored region. Everything below is handled by the branch that follows.
      elementStack.push(localName);
      super.startElement(uri, localName, qName, removeRodiffAttributes(atts));
      return;
    }
    
    // A non-empty stack means the element lies inside an ignored element.
    if (elementStack.size() != 0){
     elementStack.push(localName);
     
     boolean foundDelete = (atts.getIndex("rodiff:delete") != -1);
     
     // A delete marker or a del element is removed together with its text and its elements.
     if (deleting || foundDelete || localName.equals("del")){
       if (!deleting)
         deletingDepth = elementStack.size();
       deleting = true;
       elementStack.set(elementStack.size() - 1, null);
       return;
     }
     boolean foundContainer = (atts.getIndex("rodiff:container") != -1);
     if (!foundContainer){
       // Without a container marker, an ins element is unwrapped and its children are kept. Any
       // other element is kept with its rodiff attributes stripped.
       if (localName.equals("ins")){
         elementStack.set(elementStack.size() - 1, null);
         return;
       } else {
         super.startElement(uri, localName, qName, removeRodiffAttributes(atts));
         return;
       }
     } else {
       // An element with a container marker is unwrapped too, its text kept.
       elementStack.set(elementStack.size() - 1, null);
       return;
     }
    }
    // Outside ignored regions, only the ignore-attr handling changes the attributes.
    Attributes workingAttrs = filterIgnoredAttributes(atts);
    super.startElement(uri, localName, qName, workingAttrs);
  }



  /**
   * Copies the attributes and removes the first occurrence of each name in ignoredAttributes,
   * found by qualified name.
   */
  private AttributesImpl removeRodiffAttributes(Attributes atts){
    AttributesImpl workingAttrs = new AttributesImpl(atts);
    int found = -1;
    for (int i = 0; i < ignoredAttributes.length; i++) {
      found = workingAttrs.getIndex(ignoredAttributes[i]);
      if (found != -1){
        workingAttrs.removeAttribute(found);
      }
    }
    return workingAttrs;
  }

  Attributes filterIgnoredAttributes(Attributes atts) {
    // As above, this is true whenever ignore-attr is present, whatever its value. Without it, the
    // original attributes are returned unchanged.
    boolean foundIgnoreAttr =
        "true".equalsIgnoreCase(atts.getValue(ignoreAttrName) == null
                                ? "false" : "true");
    if (!foundIgnoreAttr) return atts;
    else {
      AttributesImpl newAtts = new AttributesImpl(atts);
      String ignoredAttrs = atts.getValue(ignoreAttrName);
      List ignoredAttrList = new ArrayList();
      // The value is a comma-separated list of names with surrounding spaces trimmed. For example,
      // "a, b" gives [a, b].
      StringTokenizer st = new StringTokenizer(ignoredAttrs, ",");
      String attr = null;
      while (st.hasMoreTokens()) {
        attr = st.nextToken().trim();
        ignoredAttrList.add(attr);
      }


      filterOldNewAttributes(newAtts, "rodiff:old-attributes", ignoredAttrList);
      filterOldNewAttributes(newAtts, "rodiff:new-attributes", ignoredAttrList);
      // ignore-attr itself is removed from the output once it has been applied.
      int indexIgnoreAttr = newAtts.getIndex(ignoreAttrName);
      newAtts.removeAttribute(indexIgnoreAttr);
      return newAtts;
    }
  }
  void filterOldNewAttributes(AttributesImpl atts, String target, List removeMes){
    String oldAttrString = atts.getValue(target);
    if (oldAttrString == null) return;
    else {
      String desiredMods = filterListedValues(oldAttrString, removeMes);
      // If every pair was filtered out, the whole attribute is removed rather than left empty.
      if (desiredMods.trim().equals("")) {
        // remove the whole attribute
        int remove = atts.getIndex(target);
        atts.removeAttribute(remove);
      } else {
        atts.setValue(atts.getIndex(target), desiredMods.trim());
      }
    }
  }

  /**
   * Runs one full pass over the pair string for each excluded name, feeding each result into the
   * next pass.
   */
  String filterListedValues(String orig, List excludes){
    if (orig == null || excludes == null) return orig;
    StringWriter out = new StringWriter();
    for (int j = 0; j < excludes.size(); j++) {
      removeListedPairs(orig, (String)excludes.get(j), out);
      orig = out.getBuffer().toString();
      out = new StringWriter();
    }
    return orig;
  }

	/**
	 * Parses a string of name=quoted-value pairs and writes to out every pair whose name differs
	 * from remove. The quote is either the single character after '=' or an entity up to ';', such
	 * as &quot;. For example, removing "a" from ` a="1" b="2"` writes ` b="2"`.
	 */
	void removeListedPairs(String old, String remove, StringWriter out) {
				//first check we have a symbol. If we don't then I will consider this
				//a junk parse
				old = old.trim();
				int symbolIndex = old.indexOf('=');
				// A string without '=' writes nothing.
				if (symbolIndex == -1) return;
				String attrName = old.substring(0, symbolIndex);
				// At least one character must follow '='.
				char firstChar = old.charAt(symbolIndex + 1);
				String quoteType = null;
				if (firstChar != '&') {
					char[] quoteArr = new char[] {
								firstChar};
					quoteType = new String(quoteArr);
				} else {
					int ampIndex = old.indexOf(';', symbolIndex + 1);
					quoteType = old.substring(symbolIndex + 1, ampIndex + 1);
				}
				//now we have the starting quote char (or entity)
				String noPrefix = old.substring(symbolIndex + quoteType.length() +
						1);
				//so now we have the quote and (if) the closing quote.
				//Let's get the value
				int quoteIndex = noPrefix.indexOf(quoteType);
				String value = noPrefix.substring(0, quoteIndex);
				String remainder = noPrefix.substring(quoteIndex +
						quoteType.length());
				// Each kept pair is written with a leading space, which is why callers trim the
				// result.
				if (!attrName.equals(remove)) {
					out.write(' ');
					out.write(attrName);
					out.write('=');
					out.write(quoteType);
					out.write(value);
					out.write(quoteType);
				}
				if (remainder.length() > 0) {
					// Recurses once per remaining pair.
					removeListedPairs(remainder, remove, out);
				}
				return;
	}


  static  String ignoreElementName = "ignore-element";
  static String ignoreAttrName = "ignore-attr";
  
  boolean deleting = false;
  boolean skipping = false;
  /** Stack size at the element that started deleting; deleting ends when the stack drops below. */
  int deletingDepth = 0;

  /**
   * Attributes stripped from elements inside an ignored region. Every attribute in the list is
   * matched by its qualified name.
   */
  String[] ignoredAttributes = {"rodiff:insert", "rodiff:delete", "rodiff:old-attributes",
                               "rodiff:new-attributes", "ignore-element"};
}
