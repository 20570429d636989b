/*
 * Stand-in for the XML editor's CaretListener. The editor is not in these files.
 */
package com.dallator.edf.caret;

import java.util.EventListener;

public interface CaretListener extends EventListener {

	void caretUpdate(CaretEvent e);
}
