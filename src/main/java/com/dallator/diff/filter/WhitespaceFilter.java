package com.dallator.diff.filter;

import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public final class WhitespaceFilter extends XMLFilterImpl
{
  Stack spaceStack = new Stack();
  StringBuffer pendingText = new StringBuffer();
  boolean preserveWhitespace = false;
  
  public void setPreserveWhitespace(boolean preserve)
  {
    this.preserveWhitespace=preserve;
  }
  
  
  /**
   * Each run of space, tab, CR or LF becomes one space. For example, "a \t\nb" (5 chars) gives "a
   * b": charsRemoved is 2, so the result has length 3.
   */
  private char[] collapseWhitespace(char[] oc)
  {
    char[] replacement = new char[oc.length];
    int shift = 0;
    int charsRemoved = 0;
    for (int i=0; i < oc.length; i++)
    {
      if (oc[i] == ' ' || oc[i] == '\t' || oc[i] == '\n' || oc[i] =='\r')
      {
        // shift counts the characters dropped so far, so i-shift is the write position in the
        // compacted array.
        replacement[i-shift] =' ';        
        while ((i+1)<oc.length && (oc[i+1] == ' ' || oc[i+1] == '\t' || oc[i+1] == '\n' || oc[i+1] =='\r'))
        {
          i++;
          shift++;
          charsRemoved++;
        }
      }
      else
      {
        replacement[i-shift] = oc[i];
      }
    }
    char[] solution = new char[oc.length-charsRemoved];
    System.arraycopy(replacement,0,solution,0,oc.length-charsRemoved);
    return solution;        
  }
  
  

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// Buffered text is flushed before any structural event so it stays in document order.
		if (pendingText.length() > 0) {
			flushCharacters();
		}
		
		super.startPrefixMapping(prefix, uri);
	}
  
  public void startElement(String uri, String localName, String qName, Attributes atts) 
    throws SAXException
  {
    if (pendingText.length() > 0)
      flushCharacters();
    boolean preserverSpace = false;
    try
    {
      // A new element inherits its parent's xml:space mode; the root defaults to
      // preserveWhitespace, which is not preserving unless set.
      preserverSpace = ((Boolean) spaceStack.peek()).booleanValue();
    }
    catch(EmptyStackException ese) {
      preserverSpace = preserveWhitespace;
    }    
    int indexOfSpace = atts.getIndex("xml:space");
    if (indexOfSpace !=-1)
    {
      String preserve = atts.getValue(indexOfSpace);
      if (preserve !=null)
      {
        if (preserve.equals("preserve"))
          preserverSpace=true;
        else if (preserve.equals("default"))
          preserverSpace=false;
      }
    }
    spaceStack.push(new Boolean(preserverSpace));
    
    // we now collapse out the white space in the attributes
    AttributesImpl newAtts = new AttributesImpl();
    // Attribute values are always collapsed and trimmed, even when xml:space is preserve.
    for (int i=0; i < atts.getLength(); i++)
    {
      String att = (new String(collapseWhitespace(atts.getValue(i).toCharArray()))).trim();
      newAtts.addAttribute(atts.getURI(i),atts.getLocalName(i), atts.getQName(i), atts.getType(i), att);
    }
    super.startElement(uri,localName,qName,newAtts);
  }
  
  public void endElement(String uri, String localName, String qName) 
    throws SAXException
  {
    if (pendingText.length() > 0)
      flushCharacters();
    spaceStack.pop();
    super.endElement(uri,localName,qName);
  }
  
  /**
   * Text arrives in pieces, so it is buffered and normalized as a whole at the next boundary.
   */
  public void characters(char ch[], int start, int length)
    throws SAXException
  {
    pendingText.append(ch, start, length);
  }
  
  public void ignorableWhitespace(char ch[], int start, int length)
    throws SAXException
  {
    if (pendingText.length() > 0)
      flushCharacters();
    // if we are preserving whitespace, or not pureWS, we pass it on
    if (!((Boolean) spaceStack.peek()).booleanValue())
    {
      String textFragment = new String(ch, start, length).trim();    
      if (!textFragment.equals(""))
        super.ignorableWhitespace(ch,start,length);    
    }
    else
    {
      super.ignorableWhitespace(ch,start,length);      
    }
  }
  
  
  
  // we ignore processing instructions
  public void processingInstruction(String target, String data)
    throws SAXException
  {
    
  }

  
  static char[] SPACE = new char[]{' '};
  
  private void flushCharacters()
    throws org.xml.sax.SAXException
  {
    // if we want to preserve white space AS A GROUP within this context, we only have a single Characters event
    if (((Boolean) spaceStack.peek()).booleanValue())
    {
      char[] characters = new char[pendingText.length()];
      pendingText.getChars(0,pendingText.length(),characters,0);
      super.characters(characters,0,characters.length);
    }
    else
    {
      // if we do not want to preserve white space, we do NOT drop all characters - we perform whitespace
      // normalisation, and characters() may be called multiple times.
      if (!pendingText.toString().trim().equals("")) // if the text is not just white space, we process it
      {
        char[] characters = new char[pendingText.length()];
        pendingText.getChars(0,pendingText.length(),characters,0); // copy into a char[] for processing
        
        char[] collapsed = collapseWhitespace(characters);  
        boolean leadingWhiteSpace;
        boolean trailingWhiteSpace;
        if (collapsed[0] ==' ')
          leadingWhiteSpace=true;
        else
          leadingWhiteSpace=false;
        if (collapsed[collapsed.length-1] ==' ')
          trailingWhiteSpace=true;
        else
          trailingWhiteSpace=false;  
        
        // we pass any leading white space back as a single space
        if (leadingWhiteSpace)
          super.characters(SPACE,0,1);        
        
        // collapsed cannot be empty here because the text contains something besides whitespace,
        // so the index arithmetic stays in range. For " x " the output is " ", "x", " ".
        if (leadingWhiteSpace && trailingWhiteSpace)
          super.characters(collapsed,1,collapsed.length-2);
        else if (leadingWhiteSpace)
          super.characters(collapsed,1,collapsed.length-1);
        else if (trailingWhiteSpace) // excludes last char
          super.characters(collapsed,0,collapsed.length-1);
        else
          super.characters(collapsed,0,collapsed.length);
        
        // we pass any trailing white space back as a single space
        if (trailingWhiteSpace)
          super.characters(SPACE,0,1); 
      }
    }
    // Reset after every flush so text is never emitted twice.
    pendingText = new StringBuffer();
  }
}
