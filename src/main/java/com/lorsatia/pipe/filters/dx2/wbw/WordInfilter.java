/*
 * Splits character data into lorsatia:word, lorsatia:space and lorsatia:punctuation elements as
 * SAX events pass through. Text from characters calls is gathered in one buffer and tokenized only
 * when another event arrives, so a word split over several calls stays one token. Three stacks,
 * pushed per element in startElement and popped in endElement, hold the xml:space, word-by-word
 * and punctuation settings each element inherits or overrides. Flushing reads the tops of these
 * stacks, so it runs before each push or pop. Where space is preserved or word-by-word is off, the
 * text passes through as one run.
 */
package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.XMLFilterImpl2;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public final class WordInfilter extends XMLFilterImpl2 {

	private final String WELL_FORMED_NAMESPACE = "http://www.lorsatia.com/ns/well-formed-delta-v1";
	private final String DELTA_PREFIX    = "lorsatia";
	private final String XML_NAMESPACE   = "http://www.w3.org/XML/1998/namespace";
	private final String SPACE_ATTR_NAME = "space";
	private final String WORD_BY_WORD_ATTR_NAME = "word-by-word";
	private final String PUNCTUATION_ATTR_NAME = "punctuation";
	private Stack spaceStack = new Stack();
	private Stack wordByWordStack = new Stack();
	private Stack punctuationStack = new Stack();
	private StringBuffer textBuffer = new StringBuffer();
	private String defaultPunctuation = "";
	private char[] punctuationChars = {'"', '\'', '|', '~', '%', '^', '+', '_', '`', '/', '\\', '$', '?', ',', ';', '!'};
	
	// true: character by character, no grouping
    private boolean characterByCharacter= false;
	
    /**
     * When true, each character that is neither whitespace nor attached punctuation becomes its
     * own word element instead of being grouped with its neighbours.
     */
    public void setisCharacterByCharacter(boolean isCBC) {
    	this.characterByCharacter=isCBC;
    }
    
    public boolean getisCharacterByCharacter() {
    	return this.characterByCharacter;
    }

	
	public void endDocument() throws SAXException {
		super.endPrefixMapping(DELTA_PREFIX);
		super.endDocument();
	}
	
	/**
	 * The lorsatia prefix is declared right after the document starts and released just before it
	 * ends, so every emitted token element has its prefix in scope.
	 */
	public void startDocument() throws SAXException {
		super.startDocument();
		super.startPrefixMapping(DELTA_PREFIX, WELL_FORMED_NAMESPACE);
	}
	
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		if (textBuffer.length() > 0) {
			flushTextBuffer();
		}
		super.startPrefixMapping(prefix, uri);
	}
	
	public void startElement(String namespaceURI, String localname, String qname, Attributes atts) throws SAXException {
		if (textBuffer.length() > 0) {
			flushTextBuffer();
		}
		boolean space;
		// Inherited values come from the parent's stack entries; at the root, where the stacks are
		// empty, the defaults are unpreserved space, word-by-word on, and the list parsed from
		// defaultPunctuation.
		try {
			space = ((Boolean)spaceStack.peek()).booleanValue();
		} catch (EmptyStackException ex) {
			space = false;
		}
		boolean wordByWord;
		try {
			wordByWord = ((Boolean)wordByWordStack.peek()).booleanValue();
		} catch (EmptyStackException ex) {
			wordByWord = true;
		}
		List punctuation;
		try {
			punctuation = (List)punctuationStack.peek();
		} catch (EmptyStackException ex) {
			punctuation = parseCharacterList(defaultPunctuation);
		}

		// Only "preserve" and "default" change the space setting, and only "false" and "true"
		// change word-by-word; any other value keeps the inherited one.
		int spaceIndex = atts.getIndex(XML_NAMESPACE, SPACE_ATTR_NAME);
		if (spaceIndex != -1) {
			String spaceValue = atts.getValue(spaceIndex);
			if (spaceValue != null) {
				if (spaceValue.equals("preserve")) {
					space = true;
				} else if (spaceValue.equals("default")) {
					space = false;
				}
			}
		}
		
		String wordByWordValue = atts.getValue(WELL_FORMED_NAMESPACE, WORD_BY_WORD_ATTR_NAME);
		if (wordByWordValue != null) {
			if (wordByWordValue.equals("false")) {
				wordByWord = false;
			} else if (wordByWordValue.equals("true")) {
				wordByWord = true;
			}
		}

		// A punctuation attribute replaces the inherited list rather than adding to it.
		String punctuationValue = atts.getValue(WELL_FORMED_NAMESPACE, PUNCTUATION_ATTR_NAME);
		if (punctuationValue != null) {
			punctuation = parseCharacterList(punctuationValue);
		}
		
		// All three stacks are pushed for every element, changed or not, so endElement can pop
		// exactly one entry from each.
		spaceStack.push(new Boolean(space));
		wordByWordStack.push(new Boolean(wordByWord));
		punctuationStack.push(punctuation);
		super.startElement(namespaceURI, localname, qname, atts);
	}

	public void endElement(String namespaceURI, String localname, String qname) throws SAXException {
		// Flushing before the pop splits the closing element's text with that element's own
		// settings.
		if (textBuffer.length() > 0) {
			flushTextBuffer();
		}
		try {
			spaceStack.pop();		
			wordByWordStack.pop();		
			punctuationStack.pop();		
		} catch (EmptyStackException ex) {
			throw new SAXException("Internal Error: Empty Stack in " + this.getClass().getName());
		}
		super.endElement(namespaceURI, localname, qname);
	}

	public void characters(char[] chars, int start, int length) throws SAXException {
		textBuffer.append(chars, start, length);
	}
	
	public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException {
		if (textBuffer.length() > 0) { 
			flushTextBuffer();
		}
	}

	public void processingInstruction(String target, String data) throws SAXException {
		// Text before the instruction is flushed first to keep document order.
		if (textBuffer.length() > 0) {
			flushTextBuffer();
		}
		super.processingInstruction(target, data);
	}

	public void comment(char[] chars, int start, int length) throws SAXException {
		if (textBuffer.length() > 0) {
			flushTextBuffer();
		}
		super.comment(chars, start, length);
	}

	/**
	 * Peeks the stacks with no fallback, so it must only run inside an element.
	 */
	private void flushTextBuffer () throws SAXException{
		if (!((Boolean)spaceStack.peek()).booleanValue() && ((Boolean)wordByWordStack.peek()).booleanValue()) {
			// At most one of these three buffers holds text at a time, because each branch below
			// first emits whichever other buffer is non-empty; that is why single else-if checks
			// suffice. With ',' and the apostrophe as punctuation, "don't, go" yields word
			// "don't", punctuation ",", space " ", word "go".
			StringBuffer spaceBuffer = new StringBuffer();
			StringBuffer wordBuffer = new StringBuffer();
			StringBuffer punctuationBuffer = new StringBuffer();
			for(int i=0; i< textBuffer.length();i++){
				char c = textBuffer.charAt(i);
				switch(c){			
					case ' ':
					case '\t':
					case '\r':
					case '\n':
						if (wordBuffer.length() > 0) {
							emitToken(wordBuffer, WordOutfilter.WORD_LOCAL_NAME);
							wordBuffer = new StringBuffer();
						} else if (punctuationBuffer.length() > 0) {
							emitToken(punctuationBuffer, WordOutfilter.PUNCTUATION_LOCAL_NAME);
							punctuationBuffer = new StringBuffer();
						}
						spaceBuffer.append(c);
						break;
						
					default:
						// Punctuation inside a word is treated as a word character.
						if (isAttachedPunctuation(i)) {
							if (wordBuffer.length() > 0) {
								emitToken(wordBuffer, WordOutfilter.WORD_LOCAL_NAME);
								wordBuffer = new StringBuffer();
							} else if (spaceBuffer.length() > 0) {
								emitToken(spaceBuffer, WordOutfilter.SPACE_LOCAL_NAME);
								spaceBuffer = new StringBuffer();
							} 
							punctuationBuffer.append(c);
						} else {
							if (spaceBuffer.length() > 0) {
								emitToken(spaceBuffer, WordOutfilter.SPACE_LOCAL_NAME);
								spaceBuffer = new StringBuffer();
							} else if (punctuationBuffer.length() > 0) {
								emitToken(punctuationBuffer, WordOutfilter.PUNCTUATION_LOCAL_NAME);
								punctuationBuffer = new StringBuffer();
							}
							if (characterByCharacter) {								
								wordBuffer.append(c);
								// Each character is emitted at once, so wordBuffer was empty and
								// its length here is 1.
								if(wordBuffer.length() == 1) { //should be
									emitToken(wordBuffer, WordOutfilter.WORD_LOCAL_NAME);
									wordBuffer=new StringBuffer();
								}
								else {
									throw new SAXException("Internal Error:  CBC mode logical error - found multiple characters when single expected");
								}
							}
							else { 
								wordBuffer.append(c);
							}							
						}
						break;
				}				
			}
			// Whatever the one non-empty buffer still holds is emitted as the last token.
			if (wordBuffer.length() > 0) {
				emitToken(wordBuffer, WordOutfilter.WORD_LOCAL_NAME);
			}
			if (spaceBuffer.length() > 0) {
				emitToken(spaceBuffer, WordOutfilter.SPACE_LOCAL_NAME);
			}
			if (punctuationBuffer.length() > 0) {
				emitToken(punctuationBuffer, WordOutfilter.PUNCTUATION_LOCAL_NAME);
			}
		} else {
			// The buffered text is forwarded unchanged as a single characters call.
			char[] flushedString = new char[textBuffer.length()];
			textBuffer.getChars(0, textBuffer.length(), flushedString, 0);
			super.characters(flushedString, 0, flushedString.length);
		}
		textBuffer = new StringBuffer();
	}

	/**
	 * Finds the maximal run of punctuation characters around pos and counts it as separate
	 * punctuation only when the run touches either end of the buffered text or sits next to a
	 * space, tab, carriage return or newline; the apostrophe in "don't" has letters on both sides,
	 * so it returns false.
	 */
	private boolean isAttachedPunctuation(int pos) {
		char c = textBuffer.charAt(pos);
		List punctuation = (List)punctuationStack.peek();
		if (punctuation.contains(new Character(c))) {
			int start = pos;
			int end = pos;
			while (start-1 >= 0 && punctuation.contains(new Character(textBuffer.charAt(start-1)))) {start--;}
			while (end+1 < textBuffer.length() && punctuation.contains(new Character(textBuffer.charAt(end+1)))) {end++;}
			if (start == 0 || end == textBuffer.length()-1) {
				return true;
			} else {
				char charBefore = textBuffer.charAt(start-1);
				char charAfter = textBuffer.charAt(end+1);
				if (charBefore == ' ' || charBefore == '\t' || charBefore == '\r' || charBefore == '\n') {
					return true;
				} else if (charAfter == ' ' || charAfter == '\t' || charAfter == '\r' || charAfter == '\n') {
					return true;					
				} else {
					return false;
				}			
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Each token becomes a lorsatia-prefixed element with no attributes wrapping its text.
	 */
	private void emitToken(StringBuffer token, String type) throws SAXException {
		char[] flushedString = new char[token.length()];
		token.getChars(0, token.length(), flushedString, 0);
		AttributesImpl atts = new AttributesImpl();
		super.startElement(WELL_FORMED_NAMESPACE, type, DELTA_PREFIX + ":" + type, atts);
		super.characters(flushedString, 0, flushedString.length);		
		super.endElement(WELL_FORMED_NAMESPACE, type, DELTA_PREFIX+":"+type);
	}

	/**
	 * Tokens are split on whitespace and only single-character ones are kept: ", ; ab !" gives
	 * ',', ';' and '!', dropping "ab".
	 */
	private List parseCharacterList(String characterList) {
		List list = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(characterList);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.length() == 1) {
				list.add(new Character(token.charAt(0)));
			}				
		}
		return list;
	}


}
