package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.dx2.Delta;

/**
 * A word-by-word punctuation element.
 */
public class DeltaPunctuationElement extends WordByWordElement {
    
    public DeltaPunctuationElement() {
    }
    
    /**
     * @param delta
     *            the value of the delta element
     */
    public DeltaPunctuationElement( Delta delta) {
        super(delta);
    }

    @Override
    public String getLocalName() {
        // Treated like a word by OrphanedWordOutfilter when counting clusters and nearby changes.
        return "punctuation";
    }
}
