package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.dx2.Delta;

/**
 * A word-by-word word element.
 */
public class DeltaWordElement extends WordByWordElement {
    
    public DeltaWordElement() {
    }
    
    /**
     * @param delta
     *            the value of the delta element
     */
    public DeltaWordElement( Delta delta) {
        super(delta);
    }

    @Override
    public String getLocalName() {
        // Counted toward orphaned clusters and nearby changes, the same as punctuation.
        return "word";
    }
}
