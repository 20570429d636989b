/*
 * Rewrites a flushed buffer of word, space and punctuation items as plain text. Each run of
 * consecutive changed items is merged into one text group, and each run of unchanged items into
 * one characters call, so the token elements are not emitted again.
 */
package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.dx2.Delta;

import org.xml.sax.SAXException;

public final class WordOutfilter extends WordBufferingFilter {
	
	
    protected void outputBuffer() throws SAXException {
        if (super.bufferSize() == 0) {
            return;
        }
		// For [A "cat", B "dog", unchanged " ", unchanged "x"] this emits one group with a "cat"
		// and b "dog", then the text " x". Setting i to currentI - 1 lets the loop's increment
		// land on the first item of the next run.
		for (int i = 0; i < super.bufferSize(); i++) {
			WordByWordElement firstItem = super.get(i);		
			int currentI = i;
			String aValue = "";
			String bValue = "";
			String unchangedValue = "";
			if (!firstItem.getDelta().equals(Delta.DELTA_UNCHANGED)) {
				//buffered modified run
				while (true) {
					if (firstItem.getAValue() != null) {
						aValue += firstItem.getAValue();
					}
					if (firstItem.getBValue() != null) {
						bValue += firstItem.getBValue();
					}
					currentI++;
					if (currentI < super.bufferSize()) {
						firstItem = super.get(currentI);
					}
					if (currentI >= super.bufferSize() || firstItem.getDelta().equals(Delta.DELTA_UNCHANGED)) {
						break;
					}
				}
				outputTextGroup(aValue, bValue);			
			} else {
				//buffered unmodified run
				while (true) {
					if (firstItem.getUnchangedValue() != null) {
						unchangedValue += firstItem.getUnchangedValue();
					}
					currentI++;
					if (currentI < super.bufferSize()) {
						firstItem = super.get(currentI);
					}
				
					if (currentI >= super.bufferSize() || !firstItem.getDelta().equals(Delta.DELTA_UNCHANGED)) {
						break;
					}				
				}
				outputCharacters(unchangedValue.toCharArray (), 0, unchangedValue.length ());
			}
			i = (currentI - 1);
		}								
		super.bufferClear();
	}
}
