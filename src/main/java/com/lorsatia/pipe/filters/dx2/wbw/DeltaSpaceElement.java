package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.dx2.Delta;

/**
 * A word-by-word space element.
 */
public class DeltaSpaceElement extends WordByWordElement {
    
    public DeltaSpaceElement() {
    }
    
    /**
     * @param delta
     *            the value of the delta element
     */
    public DeltaSpaceElement(Delta delta) {
        super(delta);
    }

    @Override
    public String getLocalName() {
        // Never counted as a word, and an unchanged or changed space does not stop an orphaned
        // cluster.
        return "space";
    }
}
