/*
 * Wraps each run of non-whitespace or whitespace in character data in its own lorsatia:word or
 * lorsatia:space element, unless whitespace is preserved or word-by-word splitting is off. Text is
 * gathered across characters() calls and flushed at the next element, prefix-mapping or
 * ignorable-whitespace event, using the state of the element that encloses it. Three stacks,
 * pushed in startElement and popped in endElement, carry the inherited xml:space, word-by-word and
 * format flags for each open element. Elements with the namespaced format="true" attribute are not
 * passed on; their name and attributes are attached to every token emitted inside them.
 */
package com.dallator.diff.filter;

import com.lorsatia.api.ApiException;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class WellFormedDeltaFilter extends XMLFilterImpl
{
  //
  // WellFormedDelta Constants
  //

  // Namespace
  private final String lorsatiaNamespace = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  // Prefix
  private final String lorsatiaPrefix    = "lorsatia";

  // Attributes
  private final String xmlSpaceAttribute      = "xml:space";
  /**
   * Looked up by qualified name, so it is only recognised when written with exactly this prefix.
   */
  private final String wordByWordAttribute    = "lorsatia:word-by-word";
  /**
   * Looked up together with lorsatiaNamespace, so any prefix bound to that namespace matches.
   */
  private final String formatAttribute        = "format";

  //
  // Filter internals
  //

  // state by element nesting
  // can't directly store primitive boolean type values of true/false
  private Stack preserveSpaceStack = new Stack();
  // word-by-word 'state' on PCData (text)
  private Stack wordByWordStack    = new Stack();

  // does the element require formatting to be applied to its PCData
  private Stack formatStack        = new Stack();
  // a buffer for storing PCData between events (ie, characters())
  private StringBuffer textBuffer  = new StringBuffer();
  // a stack of formatElement information that is added to the generated word and space elements
  private List formatElements      = new ArrayList();

  /**
   * Candidate quote characters for serializeAttributes, tried in this order.
   */
  private char[] delimiters        = new char[]
  {
      '"', '\'', '|', '~', '%', '^', '+', '_', '`', '/', '\\', '$', '?', ',', ';', '!'
  };

  public WellFormedDeltaFilter()
  {
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.XMLFilterImpl#startPrefixMapping(java.lang.String, java.lang.String)
   */
  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    // Buffered text is sent before the mapping event so output keeps document order.
    if (textBuffer.length() > 0)
      flushText();

    super.startPrefixMapping(prefix, uri);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.XMLFilterImpl#endPrefixMapping(java.lang.String)
   */
  public void endPrefixMapping(String prefix) throws SAXException
  {
    // No flush is needed here because the matching endElement has already flushed the buffer.
    super.endPrefixMapping(prefix);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    Boolean preserveSpace;

    // Pending text belongs to the enclosing element, so it is flushed before this element's state
    // is pushed.
    if (textBuffer.length() > 0)
      flushText();

    try
    {
      // Inherits the parent's setting; at the root the defaults are no preserve and word-by-word
      // on.
      preserveSpace = (Boolean) preserveSpaceStack.peek();
    }
    catch (EmptyStackException ese)
    {
      // default preserve-space value is false
      preserveSpace = false;
    }

    Boolean wordByWord;
    try
    {
      wordByWord = (Boolean) wordByWordStack.peek();
    }
    catch (EmptyStackException ese)
    {
      // default whitespace value is word-by-word="true"
      wordByWord = true;
    }

    int index = attributes.getIndex(xmlSpaceAttribute);

    if (index != -1)
    {
      String value = attributes.getValue(index);

      if (value != null)
      {
        // Values other than "preserve" or "default" leave the inherited setting unchanged.
        if (value.equals("preserve"))
          preserveSpace = true;
        else if (value.equals("default"))
          preserveSpace = false;
      }
    }

    String value = attributes.getValue(wordByWordAttribute);

    if (value != null)
    {
      if (value.equals("false"))
        wordByWord = false;
      else if (value.equals("true"))
        wordByWord = true;
    }

    // Pushed for every element, format elements included, so endElement can always pop in step.
    preserveSpaceStack.push(new Boolean(preserveSpace));
    wordByWordStack.push(new Boolean(wordByWord));

    value = attributes.getValue(lorsatiaNamespace, formatAttribute);
    // A format element is swallowed: only its details are kept, and it is dropped from the list
    // again at its end tag.
    if ("true".equals(value))
    {
      formatStack.push(new Boolean(true));
      formatElements.add(new ElementInfo(uri, localName, qName, attributes));
    }
    else
    {
      formatStack.push(new Boolean(false));
      super.startElement(uri, localName, qName, attributes);
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.XMLFilterImpl#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // Flushed before popping so text inside this element is split with this element's own
    // settings.
    if (textBuffer.length() > 0)
      flushText();

    try
    {
      preserveSpaceStack.pop();
      wordByWordStack.pop();
    }
    catch (EmptyStackException ese)
    {
      throw new ApiException("Internal Error: Empty Stack in " + this.getClass().getName());
    }

    boolean format;
    try
    {
      format = ((Boolean) formatStack.pop()).booleanValue();
    }
    catch (EmptyStackException ese)
    {
      format = false;
    }

    if (format)
    {
      // Format elements nest, so the last entry in the list is the one closing here.
      formatElements.remove(formatElements.size()-1);
    }
    else
    {
      super.endElement(uri, localName, qName);
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
   */
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // SAX may split one text run over several calls, so text is only buffered and split when
    // flushed.
    textBuffer.append(ch, start, length);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.XMLFilterImpl#ignorableWhitespace(char[], int, int)
   */
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {
    // The ignorable whitespace itself is neither buffered nor forwarded.
    if (textBuffer.length() > 0)
      flushText();
  }

  private void flushText() throws SAXException
  {
    // Reads the state of the innermost open element without popping it.
    Boolean preserveSpace = (Boolean) preserveSpaceStack.peek();
    Boolean wordByWord    = (Boolean) wordByWordStack.peek();

    if (!preserveSpace && wordByWord)
    {
      StringBuffer space = new StringBuffer();
      StringBuffer word  = new StringBuffer();

      // Only space, tab, CR and LF count as whitespace; for "ab  c" this emits word "ab", space "
      // ", word "c".
      for (int i = 0; i < textBuffer.length(); i++)
      {
        char c = textBuffer.charAt(i);

        if ((c == ' ') || (c == '\t') || (c == '\r') || (c == '\n'))
        {
          if (word.length() > 0)
          {
            emitToken(word, "word");
            word = new StringBuffer();
          }

          space.append(c);
        }
        else
        {
          if (space.length() > 0)
          {
            emitToken(space, "space");
            space = new StringBuffer();
          }

          word.append(c);
        }
      }

      // Each switch of run type emits the other buffer, so at most one of these two is non-empty
      // here.
      if (word.length() > 0)
        emitToken(word, "word");

      if (space.length() > 0)
        emitToken(space, "space");
    }
    else
    {
      char[] arrayTextBuffer = new char[textBuffer.length()];
      textBuffer.getChars(0, textBuffer.length(), arrayTextBuffer, 0);
      // With splitting off, the whole buffered text is forwarded in one characters event.
      super.characters(arrayTextBuffer, 0, arrayTextBuffer.length);
    }

    // Replaced rather than cleared so the next event starts with an empty buffer.
    textBuffer = new StringBuffer();
  }

  private void emitToken(StringBuffer token, String type) throws SAXException
  {
    char[] arrayToken = new char[token.length()];
    token.getChars(0, token.length(), arrayToken, 0);

    AttributesImpl attributes = new AttributesImpl();
    if (formatElements.size() > 0)
    {
      // ensure one inner most element for each namespace+localname
      Set innermostElements = new HashSet();
      // Walks from innermost outwards; HashSet.add ignores an equal later entry, so for each
      // namespace and local name only the innermost element is kept.
      for (int i = formatElements.size() - 1; i >= 0; i--)
        innermostElements.add(formatElements.get(i));

      for (Iterator iter = innermostElements.iterator(); iter.hasNext(); )
      {
        ElementInfo ei = (ElementInfo)iter.next();
        // The format element's own name becomes the attribute name, and its serialized attributes
        // become the value.
        attributes.addAttribute(ei.getUri(), ei.getLocalName(), ei.getQName(), "CDATA", ei.serializeAttributes());
      }
    }

    super.startElement(lorsatiaNamespace, type, "lorsatia:"+type, attributes);
    super.characters(arrayToken, 0, arrayToken.length);
    super.endElement(lorsatiaNamespace, type, "lorsatia:"+type);
  }

  /**
   * Hashable holder for element formatting information.
   */
  private class ElementInfo
  {
    private String uri;
    private String localName;
    private String qName;
    private AttributesImpl attributes;

    ElementInfo(String uri, String localName, String qName, Attributes attributes)
    {
      this.uri = uri;
      this.localName  = localName;
      this.qName      = qName;
      // Copied because a SAX parser may reuse the Attributes object once startElement returns.
      this.attributes = new AttributesImpl(attributes);
    }

    String getLocalName()
    {
      return this.localName;
    }

    void setLocalName(String localName)
    {
      this.localName = localName;
    }

    String getUri()
    {
      return this.uri;
    }

    void setUri(String uri)
    {
      this.uri = uri;
    }

    String getQName()
    {
      return this.qName;
    }

    void setQName(String qName)
    {
      this.qName = qName;
    }

    String serializeAttributes() throws SAXException
    {
      // Removes the format marker from this copy so it is not repeated in the serialized text.
      int index = attributes.getIndex(lorsatiaNamespace, formatAttribute);
      if (index != -1)
        attributes.removeAttribute(index);

      String attributesAsString = "";

      // use a delimiter that does not occur in the value when encoding attribute values
      for (int i = 0; i < attributes.getLength(); i++)
      {
        String name  = attributes.getQName(i);
        String value = attributes.getValue(i);

        char delimiter = ' ';
        boolean found = false;
        int j = 0;

        do
        {
          // Picks the first delimiter absent from the value; an empty value gets '"', and a value
          // containing '"' gets '\''.
          delimiter = delimiters[j++];

          if (value.indexOf(delimiter) == -1)
            found = true;
        }
        while (!found && (j < delimiters.length));

        // Fails only when the value contains all sixteen delimiters.
        if (!found)
          throw new SAXException("ERROR: Could not find a delimiter for encoding the attribute value '"+value+"'");

        // Every pair is followed by a space, so a non-empty result ends with one.
        attributesAsString += name+"="+delimiter+value+delimiter+" ";
      }

      return attributesAsString;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
      // Uses only the fields compared in equals, so equal objects share a hash code.
      return uri.hashCode() | localName.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object anotherObject)
    {
      if (anotherObject instanceof ElementInfo)
      {
        ElementInfo other = (ElementInfo)anotherObject;
        // qName and attributes are ignored, so same-named format elements with different prefixes
        // or attributes are equal.
        return uri.equals(other.uri) &&
          localName.equals(other.localName);
      }
      return false;
    }
  }
}
