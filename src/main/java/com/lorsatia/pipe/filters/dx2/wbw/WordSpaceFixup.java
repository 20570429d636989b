/*
 * Runs as the processing hook before the buffer is output. An unchanged space whose neighbours on
 * both sides are not unchanged is replaced by an A copy followed by a B copy, so the space takes
 * part in both sides of the change. The rebuilt list then becomes the buffer.
 */
package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.dx2.Delta;

import java.util.ArrayList;
import java.util.List;

public class WordSpaceFixup extends WordBufferingFilter {
	
	protected void processBuffer() {
		List newBuffer = new ArrayList();
				
		for (int i = 0; i < this.bufferSize(); i++) {
			WordByWordElement currentElement = super.get(i);
			// check if the previous and next elements are modified and this is an unmodified space
			if (currentElement instanceof DeltaSpaceElement &&
				currentElement.getDelta().equals(Delta.DELTA_UNCHANGED)) {
				
				boolean beforeIsModified = false;
				boolean afterIsModified = false;
				// Neighbours are read from the original buffer, and the first and last items each
				// lack one neighbour, so they are never split.
				if (i > 0) {
					beforeIsModified = !(super.get(i-1).getDelta().equals(Delta.DELTA_UNCHANGED));
				}

				if (i < this.bufferSize()-1) {
					afterIsModified = !(super.get(i+1).getDelta().equals(Delta.DELTA_UNCHANGED));
				}			
				
				// convert to modified
				if (beforeIsModified && afterIsModified) {
					DeltaSpaceElement aDeltaElement = new DeltaSpaceElement(Delta.DELTA_A);
					aDeltaElement.setAValue(currentElement.getUnchangedValue());
					newBuffer.add(aDeltaElement);

					DeltaSpaceElement bDeltaElement = new DeltaSpaceElement(Delta.DELTA_B);
					bDeltaElement.setBValue(currentElement.getUnchangedValue());
					newBuffer.add(bDeltaElement);					
				} else {
					newBuffer.add(currentElement);					
				}

			} else {
				newBuffer.add(currentElement);
			}
		}
		super.setBuffer(newBuffer);
	}
}
