package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.AncestorXMLFilter;
import com.lorsatia.pipe.filters.dx2.Delta;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Abstract class for the word buffering filters, for storing groups of word like tokens
 */
public abstract class WordBufferingFilter extends AncestorXMLFilter {
	
	protected static final String WORD_LOCAL_NAME = "word";
	protected static final String PUNCTUATION_LOCAL_NAME = "punctuation";
	protected static final String SPACE_LOCAL_NAME = "space";
	private static final String TEXT_GROUP_LOCAL_NAME = "textGroup";
	private static final String TEXT_GROUP_PREFIXED_NAME = "lorsatia:textGroup";		
	private static final String TEXT_LOCAL_NAME = "text";
	private static final String TEXT_PREFIXED_NAME = "lorsatia:text";
	// Buffer to store word/space/punctuation elements
	private ArrayList buffer = new ArrayList(); 
	
	
	private Delta modeDelta;
	private boolean bufferModifiedOnly = false;
	private int wordDepth;
    private boolean pending = false;
    
    /**
     * Constructs a WordBufferingFilter
     */
    public WordBufferingFilter(){
        this(false);
    }	
		
	/**
	 * Constructs a WordBufferingFilter that buffers only changed items.
	 * @param bufferModifiedOnly if true then only buffer changed word/punctuation/space items
	 */
	public WordBufferingFilter(boolean bufferModifiedOnly){
		this.bufferModifiedOnly = bufferModifiedOnly;
	}
	
	/**
	 * Returns the whether only changed items are to be buffered.
	 * @return whether only changed items are to be buffered
	 */
	public boolean isBufferModifiedOnly(){
		return bufferModifiedOnly;
	}

	/* (non-Javadoc)
	 * @see com.lorsatia.pipe.AncestorXMLFilter#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localname, String qname, Attributes attrs) throws SAXException {
		if (attrs != null) {
			if (attrs.getValue("http://www.lorsatia.com/ns/well-formed-delta-v1", "content-type") != null) {
				// A changes-only delta cannot be rebuilt word by word, so it is rejected outright
				// instead of producing partial output.
				if (attrs.getValue("http://www.lorsatia.com/ns/well-formed-delta-v1", "content-type").equals("changes-only")) {
					//wfd content-type attribute is changes-only - invalid input
					// getCause and getException both give the IllegalDeltaTypeException
					throw new SAXException (new IllegalDeltaTypeException());
				}						
			}
		}
				
		// Read before the element is pushed, so this is the delta inherited from ancestors, not
		// from this element's own attributes.
		String deltaValue = getClosestAttributeValueFromAnyAncestor("http://www.lorsatia.com/ns/well-formed-delta-v1", "deltaV2",-1);
		Delta testDelta = null;
		if (deltaValue != null) {
			testDelta = Delta.getDeltaFromValue(deltaValue);
		}			
		
		// With bufferModifiedOnly set, only items under a modify delta start buffering; the rest
		// pass straight through.
		if (uri.equals("http://www.lorsatia.com/ns/well-formed-delta-v1") && 
		    (localname.equals(WORD_LOCAL_NAME) ||
			 localname.equals(PUNCTUATION_LOCAL_NAME) ||
			 localname.equals(SPACE_LOCAL_NAME)) && 
			(!bufferModifiedOnly || 
			 (bufferModifiedOnly && testDelta != null && testDelta == Delta.DELTA_MODIFY))) {

			 // only start a new buffer at depth 0
			modeDelta = testDelta;
			// Pushed onto the ancestor stack rather than sent downstream: buffered items are
			// re-emitted later by outputBuffer.
			super.pushAncestorStack(uri, localname, qname, attrs);
			// Reset to 1, not incremented: each word item starts its own nesting count.
			wordDepth = 1;

			WordByWordElement newElement;
			if (localname.equals(WORD_LOCAL_NAME)) {
				newElement = new DeltaWordElement();
			} else if (localname.equals(PUNCTUATION_LOCAL_NAME)) {
				newElement = new DeltaPunctuationElement();
			} else if (localname.equals(SPACE_LOCAL_NAME)) {
				newElement = new DeltaSpaceElement();
			} else {		
				throw new SAXException("Impossible state", null);
			}
			// Looked up again after the push, so this element's own deltaV2 attribute now takes
			// precedence over the inherited one.
			newElement.setDelta(Delta.getDeltaFromValue(getClosestAttributeValueFromAnyAncestor("http://www.lorsatia.com/ns/well-formed-delta-v1", "deltaV2",-1)));
			buffer.add(newElement);
		} else if (wordDepth >= 1) { //currently buffering input
			super.pushAncestorStack(uri, localname, qname, attrs);
			wordDepth++;
		} else { //not buffering input, not the start of a buffering
			// Any other element ends the current run, so buffered items are written before it to
			// keep document order.
			flush();
			super.startElement(uri, localname, qname, attrs);
		}
	}

	/* (non-Javadoc)
	 * @see com.lorsatia.pipe.AncestorXMLFilter#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localname, String qname) throws SAXException {
		// Ends inside a buffered item only unwind the ancestor stack; nothing is output until the
		// next flush.
		if (wordDepth > 0) { //currently buffering - carry on buffering
			wordDepth--;			
			super.popAncestorStack(uri, localname, qname);
		} else { //not buffering
			// Flushing before the end tag keeps a run inside its parent element.
			flush();
			super.endElement(uri, localname, qname);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorsatia.pipe.AncestorXMLFilter#characters(char[], int, int)
	 */
	public void characters(char[] ca, int start, int len) throws SAXException {
		// Text counts as item content only within three levels of a word, space or punctuation
		// element and not under an attributes element.
		if ((hasAncestor("http://www.lorsatia.com/ns/well-formed-delta-v1", WORD_LOCAL_NAME, 3) || 
			 hasAncestor("http://www.lorsatia.com/ns/well-formed-delta-v1", SPACE_LOCAL_NAME, 3) || 
			 hasAncestor("http://www.lorsatia.com/ns/well-formed-delta-v1", PUNCTUATION_LOCAL_NAME, 3)) && 
			!hasAncestor("http://www.lorsatia.com/ns/well-formed-delta-v1", "attributes", 2)  && wordDepth > 0){						
			//inside a word and we're buffering - add to the current item E.g in <lorsatia:word>H<ins>ello</ins></lorsatia:word>, this is the 'ello'.
			Delta itemDelta = Delta.getDeltaFromValue(getClosestAttributeValueFromAnyAncestor("http://www.lorsatia.com/ns/well-formed-delta-v1", "deltaV2",-1));
			// Assumes the buffer holds the item being read; text arriving after a subclass empties
			// it would fail here.
			WordByWordElement currentElement = (WordByWordElement)buffer.get(buffer.size() - 1);
			String newTextValue = new String(ca, start, len);
			// A value split across several characters calls is appended piece by piece.
			if (itemDelta == Delta.DELTA_UNCHANGED) {
				currentElement.setUnchangedValue(append(currentElement.getUnchangedValue(), newTextValue));
			} else if (itemDelta == Delta.DELTA_A) {
				currentElement.setAValue(append(currentElement.getAValue(), newTextValue));					
			} else if (itemDelta == Delta.DELTA_B) {
				currentElement.setBValue(append(currentElement.getBValue(), newTextValue));
			} else {
				// A delta other than unchanged, A or B around item text has no slot to store it
				// in.
				throw new SAXParseException("Internal Error",null);
			}
		} else {
			super.characters(ca, start, len);
		}		
	}
	
	private static String append(String value, String text) {
		return value == null ? text : value + text;
	}

	/**
	 * Adds an item to the buffer
	 * @param item the word by word item to add
	 */
	protected void add(WordByWordElement item) {
		buffer.add(item);
	}

	/**
	 * Returns the item at the given index in the buffer
	 * @param index the index in the buffer to return
	 * @return the item at the given index in the buffer
	 */	
	protected WordByWordElement get(int index) {
		return (WordByWordElement)buffer.get(index);
	}

	/**
	 * Returns whether the buffer is empty
	 * @return whether the buffer is empty
	 */	
	protected boolean isEmpty() {
		return buffer.isEmpty();
	}

	/**
	 * Returns a Iterator over the buffer
	 * @return a Iterator over the buffer
	 */	
	protected Iterator bufferIterator() {
		return buffer.iterator();
	}

	/**
	 * Removes an element from the buffer
	 * @param index the index Object to remove
	 * @return the item removed
	 */	
	protected WordByWordElement remove(int index) {
		return (WordByWordElement)buffer.remove(index);
	}

	/**
	 * Sets the items in the buffer
	 * @param list a List of WordByWordItems replacing the current buffer items
	 */	
	protected void setBuffer(List list) {
	    // Every element is checked before the clear, so a bad list leaves the current buffer
	    // untouched.
	    Iterator iter = list.iterator();
	    while (iter.hasNext()) {
	        Object nextElement = iter.next();
	        if (!(nextElement instanceof WordByWordElement)) {
	            throw new IllegalArgumentException("THe new buffer must contain only WordByWordElement Objects");
	        }
	    }
		buffer.clear();
		buffer.addAll(list);
	}

	/**
	 * Returns the size of the buffer
	 * @return the size of the buffer
	 */	
	protected int bufferSize() {
		return buffer.size();
	}
		
	/**
	 * Clears the buffer.
	 */	
	protected void bufferClear() {
		buffer.clear();
	}
	

	
	/**
	 * Output a lorsatia:textGroup element with two lorsatia:text child elements.
	 * @param aValue the content of the 'a' lorsatia:text
	 * @param bValue the content of the 'b' lorsatia:text
	 * @throws SAXException .
	 */	
	protected void outputTextGroup(String aValue, String bValue) throws SAXException {
		//both a and b
		if (aValue != null && aValue.length() > 0 &&
			bValue != null && bValue.length() > 0) {
			// Both sides present: a modify textGroup with an A text then a B text, in that order.
			super.outputStartElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_PREFIXED_NAME, Delta.DELTA_MODIFY.getAttributes());
			super.outputStartElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_LOCAL_NAME, TEXT_PREFIXED_NAME, Delta.DELTA_A.getAttributes());
			super.outputCharacters(aValue.toCharArray(), 0, aValue.length());
			super.outputEndElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_LOCAL_NAME, TEXT_PREFIXED_NAME);

			super.outputStartElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_LOCAL_NAME, TEXT_PREFIXED_NAME, Delta.DELTA_B.getAttributes());
			super.outputCharacters(bValue.toCharArray(), 0, bValue.length());
			super.outputEndElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_LOCAL_NAME, TEXT_PREFIXED_NAME);
			super.outputEndElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_PREFIXED_NAME);
		} else if (aValue != null && aValue.length() > 0) {
			//just a value
			if (modeDelta == Delta.DELTA_MODIFY) {				
				super.outputStartElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_PREFIXED_NAME, Delta.DELTA_A.getAttributes());
				super.outputStartElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_LOCAL_NAME, TEXT_PREFIXED_NAME, Delta.DELTA_A.getAttributes());
				super.outputCharacters(aValue.toCharArray(), 0, aValue.length());
				super.outputEndElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_LOCAL_NAME, TEXT_PREFIXED_NAME);
				super.outputEndElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_PREFIXED_NAME);
			} else {
				super.outputCharacters(aValue.toCharArray(), 0, aValue.length());
			}
		} else if (bValue != null && bValue.length() > 0) {
			//just b value
			if (modeDelta == Delta.DELTA_MODIFY) {				
				super.outputStartElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_PREFIXED_NAME, Delta.DELTA_B.getAttributes());
				super.outputStartElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_LOCAL_NAME, TEXT_PREFIXED_NAME, Delta.DELTA_B.getAttributes());
				super.outputCharacters(bValue.toCharArray(), 0, bValue.length());
				super.outputEndElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_LOCAL_NAME, TEXT_PREFIXED_NAME);
				super.outputEndElement("http://www.lorsatia.com/ns/well-formed-delta-v1", TEXT_GROUP_LOCAL_NAME, TEXT_GROUP_PREFIXED_NAME);
			} else {
				super.outputCharacters(bValue.toCharArray(), 0, bValue.length());
			}
		}
	}	
	
	/**
	 * Processes the buffer contents then outputs the buffer contents as <tt>word</tt> type elements.   
	 * This is called upon reaching the end of a group of buffered items or upon reaching a non-words/Punctuation/Space starting element.
	 * @throws SAXException .
	 */
	final protected void flush() throws SAXException {
		// The hook runs before output so subclasses can rewrite the items; clearing last means a
		// failing output leaves the buffer intact.
		processBuffer();
		outputBuffer();
		this.buffer.clear();
	}
	
	/** 
	 * A hook to process the buffer
	 */
	protected void processBuffer() {
		//default impl: do nothing
	}
	
	/**
	 * Outputs the words/punctuation/space in the buffer as <tt>word</tt> type elements.   
	 * This is called upon reaching the end of a buffering or upon reaching a non-words/Punctuation/Space starting element.
	 * @throws SAXException .
	 */
	protected void outputBuffer() throws SAXException {
		for (int i = 0; i < buffer.size(); i++) {
			WordByWordElement currentItem = (WordByWordElement)buffer.get(i);		
			Delta currentDelta = currentItem.getDelta();
			String localName = currentItem.getLocalName();
			String prefixedName = "lorsatia:" + localName;
			// Delta attributes are kept only in modify mode; otherwise items are written without
			// attributes.
			if (this.modeDelta != Delta.DELTA_MODIFY) {
				//no delta attributes
				super.outputStartElement("http://www.lorsatia.com/ns/well-formed-delta-v1", localName, prefixedName, new AttributesImpl());				
			} else {
				super.outputStartElement("http://www.lorsatia.com/ns/well-formed-delta-v1", localName, prefixedName, currentDelta.getAttributes());
			}
			if (currentDelta.equals(Delta.DELTA_MODIFY)) {
				//modify item
				outputTextGroup(currentItem.getAValue(), currentItem.getBValue());		

			} else if (currentDelta.equals(Delta.DELTA_UNCHANGED)) {
				String value = currentItem.getUnchangedValue();
				// Unchanged text goes through characters, not outputCharacters, so it passes this
				// filter's own characters handling again.
				super.characters(value.toCharArray(), 0, value.length());
			} else if (currentDelta.equals(Delta.DELTA_B)) {
				//just a b item
				String bValue = currentItem.getBValue();
				super.outputCharacters(bValue.toCharArray(), 0, bValue.length());
			} else if (currentDelta.equals(Delta.DELTA_A)) {
				//just an a item
				String aValue = currentItem.getAValue();
				super.outputCharacters(aValue.toCharArray(), 0, aValue.length());
			}
			super.outputEndElement("http://www.lorsatia.com/ns/well-formed-delta-v1", localName, prefixedName);
		}
	}	
}
