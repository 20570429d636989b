package com.dallator.edf.diffmodule.compare.filter;

import org.w3c.dom.Document;

/**
 * A step that DiffManager runs on the result of the DiffEngine before handing it on.
 */
public interface DiffPreprocessingFilter {

	/**
	 * Works on the parsed result in place.
	 *
	 * @param diffDocument the result of the DiffEngine, parsed
	 * @param engineOutput the result of the DiffEngine as text
	 */
	void process(Document diffDocument, String engineOutput);
}
