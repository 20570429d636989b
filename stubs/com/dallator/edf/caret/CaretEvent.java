/*
 * Stand-in for the XML editor's CaretEvent. The editor is not in these files.
 */
package com.dallator.edf.caret;

import java.util.EventObject;

public class CaretEvent extends EventObject {

	public CaretEvent(Caret source) {
		super(source);
	}
}
