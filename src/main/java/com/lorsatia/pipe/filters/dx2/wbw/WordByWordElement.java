package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.dx2.Delta;

/**
 * Base Class for a structure to hold elements in order to re-write the Word By Word markup.
 */
public abstract class WordByWordElement {
	
	private Delta delta;
	private String aValue, bValue;
    private String unchangedValue;
		
	/**
	 * Constructs a WordByWordElement.
	 */	
	public WordByWordElement() {
		//default - No a or b value-set
	}
	/**
	 * Constructs a WordByWordElement with a delta type.
	 * @param delta the type of the WordByWordElement
	 */		
	public WordByWordElement(Delta delta) {		
		this.delta = delta;
	}
	
	/**
	 * Returns the type of the WordByWordElement.
	 * @return the type of the WordByWordElement
	 */		
	public Delta getDelta() {
		return delta;
	}

	/**
	 * Sets the type of the WordByWordElement.
	 * @param delta the type of the WordByWordElement
	 */		
	public void setDelta(Delta delta) {
		this.delta = delta;
	}

	/**
	 * Returns the b value of the WordByWordElement, or null if not set.
	 * @return the b value of the WordByWordElement
	 */		
	public String getBValue() {
		return bValue;
	}
	
	/**
	 * Sets the b value of the WordByWordElement.
	 * @param bValue the b value
	 */		
	public void setBValue(String bValue) {
		this.bValue = bValue;
	}

	/**
	 * Returns the a value of the WordByWordElement, or null if not set.
	 * @return the a value of the WordByWordElement
	 */		
	public String getAValue() {
		return aValue;
	}
	
	/**
	 * Sets the a value of the WordByWordElement.
	 * @param aValue the a value
	 */		
	public void setAValue(String aValue) {
		this.aValue = aValue;
	}
	
	/**
	 * Returns the unchanged value of the WordByWordElement, or null if not set.
	 * @return the unchanged value of the WordByWordElement
	 */       
	public String getUnchangedValue() {
	    return unchangedValue;
	}

	/**
	 * Sets the unchanged value of the WordByWordElement.
	 * @param unchangedValue the unchanged value.
	 */       
	public void setUnchangedValue(String unchangedValue) {
	    this.unchangedValue = unchangedValue;
	}

	// Returns the element local name, e.g. "word", "space", "punctuation"
	public abstract String getLocalName();
}
