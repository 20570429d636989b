package com.lorsatia.pipe.filters;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public final class OrphanedWordOutfilter extends XMLFilterImpl{
	
	private final static String LORSATIA_NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";
	private final static String DXML_PREFIX = "lorsatia";
	private final static String SPACE_LOCAL_NAME = "space";
	private final static String WORD_LOCAL_NAME = "word";
	private final static String PUNCTUATION_LOCAL_NAME = "punctuation";
	private final static String PCDATA_MODIFY_LOCAL = "PCDATAmodify";
	private final static String PCDATA_MODIFY = DXML_PREFIX + ":" + PCDATA_MODIFY_LOCAL;
	private final static String PCDATA_OLD_LOCAL = "PCDATAold";
	private final static String PCDATA_OLD = DXML_PREFIX + ":" + PCDATA_OLD_LOCAL;
	private final static String PCDATA_NEW_LOCAL = "PCDATAnew";
	private final static String PCDATA_NEW = DXML_PREFIX + ":" + PCDATA_NEW_LOCAL;
	private final static String DELTA_LOCAL_NAME = "delta";
	private final static String MODIFY = "WFmodify";
	private final static String ADD = "add";
	private final static String DELETE = "delete";
	private final static String UNCHANGED = "unchanged";

	public final static int DEFAULT_ORPHANED_WORD_LIMIT = 2;
	public final static int DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE = 20;

	private int preceedingOrphanedWordCount = 0;
	private int countOrphaned = 0;
	private int followingOrphanedWordCount = 0;

//	current is for the latest word we are looking at
	private String currentLocalName;
	private Attributes currentAttributes;
	private boolean currentModified;
	private boolean currentAdd;
	private boolean currentDelete;
	private String currentNewPCData;
	private String currentOldPCData;
	private boolean currentPCData;

	private ArrayList orphanedList = new ArrayList(); // used when we aren't sure whether it is orpahned
	private ArrayList pendingList = new ArrayList(); // following modified words, held until the orphaned words are judged

	private boolean outputCurrentElement = false;

	private boolean inWord = false;
	private boolean inSpace = false;
	private boolean inPunctuation = false;
	private boolean inPCDataModified = false;
	private boolean inPCDataNew = false;
	private boolean inPCDataOld = false;

	private boolean previousWordModified = false;
	private boolean possiblyOrphaned = false;
	private boolean followingPossiblyOrphaned = false;

	protected int orphanedLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
	protected int orphanedThresholdPercentage = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;

	public void startPrefixMapping(String prefix, String uri) throws SAXException{
		super.startPrefixMapping(prefix, uri);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException{
		// A limit of 0 turns the filter off and passes every event through unchanged.
		if(orphanedLengthLimit == 0){
			super.startElement(uri, localName, qName, atts);
		}else{
			// Locate current attributes and save local name and attributes.
			// Output current if needed
			outputCurrentElement = false;
			if(uri.equals(LORSATIA_NS)){
				if(localName.equals(WORD_LOCAL_NAME)
					|| localName.equals(PUNCTUATION_LOCAL_NAME)
					|| localName.equals(SPACE_LOCAL_NAME)){
					currentLocalName = localName;
					currentAttributes = new AttributesImpl(atts);
					currentModified = false;
					currentAdd = false;
					currentDelete = false;
					currentNewPCData = "";
					currentOldPCData = "";
					currentPCData = false;
					if(atts.getValue(LORSATIA_NS, DELTA_LOCAL_NAME) != null){
						currentModified = (atts.getValue(LORSATIA_NS, DELTA_LOCAL_NAME).equals(MODIFY));
						currentAdd = (atts.getValue(LORSATIA_NS, DELTA_LOCAL_NAME).equals(ADD));
						currentDelete = (atts.getValue(LORSATIA_NS, DELTA_LOCAL_NAME).equals(DELETE));
					}
					inWord = localName.equals(WORD_LOCAL_NAME);
					inPunctuation = localName.equals(PUNCTUATION_LOCAL_NAME);
					inSpace = localName.equals(SPACE_LOCAL_NAME);
				}else if(localName.equals(PCDATA_MODIFY_LOCAL)){
					inPCDataModified  = true;
					// Only a word already marked WFmodify is written back with PCDATAmodify
					// children by outputCurrent.
					currentPCData = currentModified;
				}else if(localName.equals(PCDATA_OLD_LOCAL) || localName.equals(PCDATA_NEW_LOCAL)){
					inPCDataNew  = localName.equals(PCDATA_NEW_LOCAL);
					inPCDataOld  = localName.equals(PCDATA_OLD_LOCAL);
				}else{ // other delta elements, just output the current element
					outputCurrentElement  = true;
				}
			}else{// any other open element should result in the element being output
				outputCurrentElement  = true;
			}
			if(outputCurrentElement){
				// Any element the filter does not track ends the current run of words, so buffered
				// words are judged and written before this element to keep document order.
				judgeOrphaned();
				super.startElement(uri, localName, qName, atts);
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException{
		if(orphanedLengthLimit == 0){
			super.endElement(uri, localName, qName);
		}else{
			// Output current if needed
			outputCurrentElement = false;
			if(uri.equals(LORSATIA_NS)){
				if(localName.equals(WORD_LOCAL_NAME)
					|| localName.equals(PUNCTUATION_LOCAL_NAME)
					|| localName.equals(SPACE_LOCAL_NAME)){
					// A word or space is held back while it may be orphaned, because its final
					// delta is only known once judgeOrphaned runs.
					if(!possiblyOrphaned){
						// we only output the current (word or space)
						// if we're not possibly orphaned
						// as we know the parts still to be added to it
						outputCurrent();
					}
					inWord = false;
					inSpace = false;
					inPunctuation = false;
				}else if(localName.equals(PCDATA_MODIFY_LOCAL)){
					inPCDataModified = false;
				}else if(localName.equals(PCDATA_NEW_LOCAL) || localName.equals(PCDATA_OLD_LOCAL)){
					inPCDataNew = false;
					inPCDataOld = false;
				}else{ // other delta elements, just output the current element
					outputCurrentElement  = true;
				}
			}else{// any other close element should result in the element being output
				outputCurrentElement  = true;
			}
			if(outputCurrentElement){
				// As with start tags, buffered words are flushed before an untracked end tag so
				// they stay inside their parent.
				judgeOrphaned();
				super.endElement(uri, localName, qName);
			}
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException{
		// there is the possibility of highlighted space in the orphaned section, 
		// so we should inspect spaces
		if(orphanedLengthLimit == 0){
			super.characters(ch, start, length);
		} else {
			// An unchanged word or punctuation straight after a modified one starts a possibly
			// orphaned run. Buffered words from any earlier run are flushed first, so the counts
			// restart from this point.
			if(((inWord || inPunctuation) && !inPCDataModified && !currentAdd && !currentDelete)
					&& (previousWordModified
							&& (!possiblyOrphaned || followingPossiblyOrphaned))){
						// this word could be potentially orphaned, so let's work out the orphaned
						// word counts for orphaned words. We need to record the context of the orphaned words.
						judgeOrphaned();
						possiblyOrphaned = true;
						followingPossiblyOrphaned = false;
						previousWordModified = false;
				}else if(((inWord || inPunctuation) && (inPCDataModified || currentAdd || currentDelete))
						&& possiblyOrphaned){
			 // we are back in a modified word - do not add to the preceeding orphaned words count (which has already been done)
					followingPossiblyOrphaned = true;
					previousWordModified = true;
		 }
			// Text in an element the filter does not track passes straight through, since no word
			// state applies to it.
			if(outputCurrentElement){ 
				super.characters(ch, start, length);
				// when we can be sure there is no possibility of orphaned words in the text
			}else if(!possiblyOrphaned){ 
				// if we know we are not possibly orphaned, we continue using the orphaned word counters		
				notPossiblyOrphanedCharacters(ch, start, length);
			}else if(followingPossiblyOrphaned){ 
				followingPossiblyOrphanedCharacters(ch, start, length);
			}else if(possiblyOrphaned){
				possiblyOrphanedCharacters(ch, start, length);
			}
		}
	}
	
	private void notPossiblyOrphanedCharacters(char[] ch, int start, int length) {
		if(inPCDataOld){
			// this will naturally include words and spaces that are in between other potentially orpahned words
			// this gets the preceeding orpahned word counts
			if(inWord || inPunctuation){
				// A deleted or modified old word here is counted as following context.
				// judgeOrphaned later moves this count into the preceding count.
				followingOrphanedWordCount++;
				previousWordModified = true;
			}
			currentOldPCData += new String(ch, start, length);
		}else if(inPCDataNew){
			if(inWord || inPunctuation){
				// New text of a modified word is not counted again, since its old text was already
				// counted.
				previousWordModified = true;
			}
			currentNewPCData  += new String(ch, start, length);
		}else if(currentDelete){
			if(inWord || inPunctuation){
				followingOrphanedWordCount++;
				previousWordModified = true;
			}
			currentOldPCData  += new String(ch, start, length);
		}else if(currentAdd){
			if(inWord || inPunctuation){
				followingOrphanedWordCount++;
				previousWordModified = true;
			}
			currentNewPCData  += new String(ch, start, length);
		}else{
			// we could be in (unchanged) space so there's no modifications to the 
			// word to store
			if(inWord || inPunctuation){
				// Unchanged text breaks the chain, so the next unchanged word does not start a
				// possibly orphaned run.
				previousWordModified = false;
			}
			currentOldPCData  += new String(ch, start, length);
		}
	}

	private void followingPossiblyOrphanedCharacters(char[] ch, int start, int length) {
		// this will naturally include words and spaces that are in between other potentially orpahned words
		// this gets the following orphaned words and stores them for outputting later
		if(inPCDataOld){
			DeltaElement current = null;
			if(inWord){
				followingOrphanedWordCount++;
				current = new DeltaWordElement(this, (byte) 1, currentAttributes); 
			}else if(inSpace){
				current = new DeltaSpaceElement(this, (byte) 1, currentAttributes); 
			}else if(inPunctuation){
				current = new DeltaPunctuationElement(this, (byte) 1, currentAttributes); 
			}
			pendingList.add(current);
			// The PCDATAold text opens a new pending element, and the PCDATAnew text that follows
			// fills in the same last element.
			current.setOldValue(new String(ch, start, length));
		}else if(inPCDataNew){
			// new text split across several characters calls is appended piece by piece
			DeltaElement last = (DeltaElement)(pendingList.get(pendingList.size()-1));
			last.setNewValue(last.getNewValue() == null ? new String(ch, start, length) : last.getNewValue() + new String(ch, start, length));
		}else if(currentAdd){
			DeltaElement current = null;
			if(inWord){
				followingOrphanedWordCount++;
				current = new DeltaWordElement(this, (byte) 2, currentAttributes); 
			}else if(inSpace){
				current = new DeltaSpaceElement(this, (byte) 2, currentAttributes); 
			}else if(inPunctuation){
				current = new DeltaPunctuationElement(this, (byte) 2, currentAttributes); 
			}
			pendingList.add(current);
			current.setNewValue(new String(ch, start, length));
		}else if(currentDelete){
			DeltaElement current = null;
			if(inWord){
				followingOrphanedWordCount++;
				current = new DeltaWordElement(this, (byte) 3, currentAttributes); 
			}else if(inSpace){
				current = new DeltaSpaceElement(this, (byte) 3, currentAttributes); 
			}else if(inPunctuation){
				current = new DeltaPunctuationElement(this, (byte) 3, currentAttributes); 
			}
			pendingList.add(current);
			current.setOldValue(new String(ch, start, length));
		}else{
			// In this state only unchanged spaces are expected to reach this point.
			DeltaElement current = null;
			if(inSpace){
				current = new DeltaSpaceElement(this, (byte) 0, currentAttributes); 
			}
			pendingList.add(current);
			current.setUnchangedValue(new String(ch, start, length));
		}
	}

	private void possiblyOrphanedCharacters(char[] ch, int start, int length) {
		DeltaElement current = null;
		// this could be an orphaned word - we need to store it until we
		// know if it is
		if(inWord){
			countOrphaned++;
			current = new DeltaWordElement(this, (byte) 0, currentAttributes); 
			current.setUnchangedValue(new String(ch, start, length));
			orphanedList.add(current);
		}else if(inPunctuation){
			countOrphaned++;
			current = new DeltaPunctuationElement(this, (byte) 0, currentAttributes); 
			current.setUnchangedValue(new String(ch, start, length));
			orphanedList.add(current);
		}else if(inSpace){
			if(inPCDataOld){
			// this will naturally include words and spaces that are in between other potentially orpahned words
			// this gets the following orphaned words and stores them for outputting later
				current = new DeltaSpaceElement(this, (byte) 1, currentAttributes); 
				current.setOldValue(new String(ch, start, length));
				orphanedList.add(current);
			}else if(inPCDataNew){
				DeltaElement last = (DeltaElement)(orphanedList.get(orphanedList.size()-1));
				last.setNewValue(last.getNewValue() == null ? new String(ch, start, length) : last.getNewValue() + new String(ch, start, length));
			}else if(currentAdd){
				current = new DeltaSpaceElement(this, (byte) 2, currentAttributes); 
				current.setNewValue(new String(ch, start, length));
				orphanedList.add(current);
			}else if(currentDelete){
				current = new DeltaSpaceElement(this, (byte) 3, currentAttributes); 
				current.setOldValue(new String(ch, start, length));
				orphanedList.add(current);
			}else{
				current = new DeltaSpaceElement(this, (byte) 0, currentAttributes); 
				current.setUnchangedValue(new String(ch, start, length));
				orphanedList.add(current);
			}
		}
	}

//outputs the current (fetched word)- only ever called while we don't know if the words are about to be orpahned
	private void outputCurrent() throws SAXException{
		super.startElement(LORSATIA_NS, currentLocalName, DXML_PREFIX  + ':' + currentLocalName, currentAttributes);
		if(currentModified && currentPCData){
			super.startElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY, new AttributesImpl());
				super.startElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD, new AttributesImpl());
					if(currentOldPCData.length() != 0){
						super.characters(currentOldPCData.toCharArray(), 0, currentOldPCData.length());
					}
				super.endElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD);
				super.startElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW, new AttributesImpl());
					if(currentNewPCData.length() != 0){
						super.characters(currentNewPCData.toCharArray(), 0, currentNewPCData.length());
					}
				super.endElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW);
			super.endElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY);
		}else if(currentAdd){
			if(currentNewPCData.length() != 0){
				super.characters(currentNewPCData.toCharArray(), 0, currentNewPCData.length());
			}
		}else if(currentDelete){
			if(currentOldPCData.length() != 0){
				super.characters(currentOldPCData.toCharArray(), 0, currentOldPCData.length());
			}
		}else if(currentOldPCData.length() != 0){
			super.characters(currentOldPCData.toCharArray(), 0, currentOldPCData.length());
		}
		super.endElement(LORSATIA_NS, currentLocalName, DXML_PREFIX  + ':' + currentLocalName);
	}

	private void judgeOrphaned() throws SAXException{
		// here we should decide whether the pending words are orpahned or not based on the standard below
		// we then write out the preceding words accordingly (i.e if they have been filtered out, then we
		// must write out the original word, if we accept them, then we must write out as the edited word)
		int totalCount = preceedingOrphanedWordCount + followingOrphanedWordCount + countOrphaned;
		// With nothing buffered totalCount is 0 and the division gives NaN, which casts to 0, but
		// orphaned stays false because countOrphaned is 0. Example: 3 preceding, 1 unchanged, 2
		// following gives 1/6, so 16 percent.
		int percentage =  (int) ((((double) countOrphaned/(double) totalCount))*100);
		// Orphaned only when the unchanged run has modified words on both sides, is at most
		// orphanedLengthLimit words long, and makes up at most orphanedThresholdPercentage of the
		// total. With the defaults, 1 word among 3 and 2 modified neighbours (16 percent)
		// qualifies; 1 word among 1 and 2 (25 percent) does not.
		boolean orphaned = (countOrphaned 
				> 0) && (preceedingOrphanedWordCount > 0) && (followingOrphanedWordCount > 0) 
				&& (percentage <= orphanedThresholdPercentage) && (countOrphaned <= orphanedLengthLimit);
		outputBuffer(orphaned);
		previousWordModified = false;
		possiblyOrphaned = false;
		followingPossiblyOrphaned = false;
		// The following modified words become the preceding context for the next unchanged run, so
		// a chain of modified, unchanged, modified, unchanged, modified shares its middle modified
		// run between two judgements.
		preceedingOrphanedWordCount = followingOrphanedWordCount;
		countOrphaned = 0;
		followingOrphanedWordCount = 0;
		// Both buffers are replaced rather than cleared only after outputBuffer has written them,
		// so nothing is emitted twice.
		pendingList = new ArrayList();
		orphanedList = new ArrayList();
	}

//		outputs the orphaned words, which could either be orphaned or accepted changes. 
//		we now know we can output to word by word in the correct way
//		we also know we can output all the pending words in their state
	private void outputBuffer(boolean orphaned) throws SAXException {
		Iterator orphanedIterator = orphanedList.iterator();
		while(orphanedIterator.hasNext()){
			outputOrphaned((DeltaElement)(orphanedIterator.next()), orphaned);
		}
		Iterator pendingIterator = pendingList.iterator();
		while(pendingIterator.hasNext()){
			outputPending((DeltaElement)(pendingIterator.next()));
		}
	}

	private void outputPending(DeltaElement element) throws SAXException {
		AttributesImpl atts = element.getAttributes();
		String localName = element.getLocalName();
		// Type 1 is modify, 2 add, 3 delete and 0 unchanged, matching the bytes given when the
		// element was buffered in followingPossiblyOrphanedCharacters and
		// possiblyOrphanedCharacters.
		if(element.getType()	== 1){
			// getIndex returns -1 when the element had no delta attribute, so the element's own
			// attributes must already carry one for setValue to succeed.
			atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME), MODIFY);
		}else if(element.getType()	== 2){
			atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME), ADD);
		}else if(element.getType()	== 3){
			atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME), DELETE);
		}
		super.startElement(LORSATIA_NS, localName, DXML_PREFIX  + ':' + localName, atts);
		if(element.getType()	== 1){
			String oldString = element.getOldValue();
			String newString = element.getNewValue();
			super.startElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY, new AttributesImpl());
				super.startElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD, new AttributesImpl());
					// The old or new part can be null when a modify had only one of its two PCDATA
					// children, so both are checked before writing.
					if(oldString != null && oldString.length() != 0){
						super.characters(oldString.toCharArray(), 0, oldString.length());
					}
				super.endElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD);
				super.startElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW, new AttributesImpl());
					if(newString != null && newString.length() != 0){
						super.characters(newString.toCharArray(), 0, newString.length());
					}
				super.endElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW);
			super.endElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY);
		}else if(element.getType()	== 2){
			String newString = element.getNewValue();
			super.characters(newString.toCharArray(), 0, newString.length());
		}else if(element.getType()	== 3){
			String oldString = element.getOldValue();
			super.characters(oldString.toCharArray(), 0, oldString.length());
		}else{
			String unchangedString = element.getUnchangedValue();
			if(unchangedString.length() != 0){
				super.characters(unchangedString.toCharArray(), 0, unchangedString.length());
			}
		}
		super.endElement(LORSATIA_NS, localName, DXML_PREFIX  + ':' + localName);
	}

	// we need to set the atts accordingly - delete, unchanged or WFmodify
	private void outputOrphaned(DeltaElement element, boolean orphaned) throws SAXException {
		AttributesImpl atts = element.getAttributes();
		String localName = element.getLocalName();
		
		// Changed elements keep their delta, and unchanged spaces stay unchanged. Only unchanged
		// words and punctuation in a run judged orphaned are rewritten as modified, which keeps
		// the text joined to the surrounding changes.
		if(element.getType() != 1 && (!((localName.equals(WORD_LOCAL_NAME) || localName.equals(PUNCTUATION_LOCAL_NAME)) && orphaned))){
			if(element.getType()	== 2){
				atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME), ADD);
			}else if(element.getType()	== 3){
				atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME), DELETE);
			}
		}else{
			// modified elements and orphaned words are both written as modified
			atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME), MODIFY);
		}
		
		super.startElement(LORSATIA_NS, localName, DXML_PREFIX  + ':' + localName, atts);

		if(element.getType() != 1 && (!((localName.equals(WORD_LOCAL_NAME) || localName.equals(PUNCTUATION_LOCAL_NAME)) && orphaned))){
			if(element.getType()	== 2){
				String newString = element.getNewValue();
				super.characters(newString.toCharArray(), 0, newString.length());
			}else if(element.getType()	== 3){
				String oldString = element.getOldValue();
				super.characters(oldString.toCharArray(), 0, oldString.length());
			}else{
				String unchangedString = element.getUnchangedValue();
				if(unchangedString.length() != 0){
					super.characters(unchangedString.toCharArray(), 0, unchangedString.length());
				}
			}
		}else{
			String oldString;
			String newString;
			// An orphaned word is written as a modification with identical old and new text.
			if((localName.equals(WORD_LOCAL_NAME) || localName.equals(PUNCTUATION_LOCAL_NAME))
					&& orphaned){
				oldString = element.getUnchangedValue();
				newString = oldString;
			}else{
				oldString = element.getOldValue();
				newString = element.getNewValue();
			}
			super.startElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY, new AttributesImpl());
				super.startElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD, new AttributesImpl());
					if(oldString.length() != 0){
						super.characters(oldString.toCharArray(), 0, oldString.length());
					}
				super.endElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD);
				super.startElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW, new AttributesImpl());
					if(newString.length() != 0){
						super.characters(newString.toCharArray(), 0, newString.length());
					}
				super.endElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW);
			super.endElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY);
		}
		super.endElement(LORSATIA_NS, localName, DXML_PREFIX  + ':' + localName);
	}

	/**
	 * Negative or non-numeric input falls back to the default of 2 and still throws, so the caller
	 * learns the value was rejected.
	 */
	public void setorphanedLengthLimit(String orphanedLengthLimit) throws SAXException {
		try {
			int orphanedLengthLimitInt = Integer.parseInt(orphanedLengthLimit);
			if(orphanedLengthLimitInt < 0){
				this.orphanedLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
				throw new SAXException("Invalid value for orphanedLengthLimit " +
				"(it can't be less than 0), using default of 2");
			}else{
				this.orphanedLengthLimit = orphanedLengthLimitInt;
			}
		} catch (NumberFormatException nfe){
			this.orphanedLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
			throw new SAXException("Invalid value for orphanedLengthLimit, using default of 2", nfe);
		}
	}

	/**
	 * Negative or non-numeric input falls back to the default of 20 and still throws.
	 */
	public void setorphanedThresholdPercentage(String orphanedThresholdPercentage) throws SAXException {
		try {
			int orphanedThresholdPercentageInt = Integer.parseInt(orphanedThresholdPercentage);
			if(orphanedThresholdPercentageInt < 0){
				this.orphanedThresholdPercentage = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;
				throw new SAXException("Invalid value for orpanedLengthLimit " +
				"(it can't be less than 0), using default of 2");
			}else{
				this.orphanedThresholdPercentage = orphanedThresholdPercentageInt;
			}
		} catch (NumberFormatException nfe){
			this.orphanedThresholdPercentage = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;
			throw new SAXException("Invalid value for orphanedThresholdPercentage, using default of 20%", nfe);
		}
	}

	/**
	 * A word, space or punctuation held back by the filter until judgeOrphaned decides how it is
	 * written. The type is 0 unchanged, 1 modify, 2 add or 3 delete.
	 */
	private abstract static class DeltaElement {
		private final byte type;
		private final AttributesImpl attributes;
		private String oldValue;
		private String newValue;
		private String unchangedValue;

		DeltaElement(OrphanedWordOutfilter filter, byte type, Attributes atts) {
			this.type = type;
			this.attributes = new AttributesImpl(atts);
			// outputPending and outputOrphaned set the delta attribute by index, so it is added
			// when the element came without one
			if(attributes.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME) == -1){
				attributes.addAttribute(LORSATIA_NS, DELTA_LOCAL_NAME, DXML_PREFIX + ":" + DELTA_LOCAL_NAME, "CDATA", UNCHANGED);
			}
		}

		byte getType(){
			return type;
		}

		AttributesImpl getAttributes(){
			return attributes;
		}

		abstract String getLocalName();

		String getOldValue(){
			return oldValue;
		}

		void setOldValue(String oldValue){
			this.oldValue = oldValue;
		}

		String getNewValue(){
			return newValue;
		}

		void setNewValue(String newValue){
			this.newValue = newValue;
		}

		String getUnchangedValue(){
			return unchangedValue;
		}

		void setUnchangedValue(String unchangedValue){
			this.unchangedValue = unchangedValue;
		}
	}

	private static final class DeltaWordElement extends DeltaElement {
		DeltaWordElement(OrphanedWordOutfilter filter, byte type, Attributes atts) {
			super(filter, type, atts);
		}

		String getLocalName(){
			return WORD_LOCAL_NAME;
		}
	}

	private static final class DeltaSpaceElement extends DeltaElement {
		DeltaSpaceElement(OrphanedWordOutfilter filter, byte type, Attributes atts) {
			super(filter, type, atts);
		}

		String getLocalName(){
			return SPACE_LOCAL_NAME;
		}
	}

	private static final class DeltaPunctuationElement extends DeltaElement {
		DeltaPunctuationElement(OrphanedWordOutfilter filter, byte type, Attributes atts) {
			super(filter, type, atts);
		}

		String getLocalName(){
			return PUNCTUATION_LOCAL_NAME;
		}
	}
}
