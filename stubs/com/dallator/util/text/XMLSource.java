/*
 * Stand-in for the XML editor's XMLSource. The editor is not in these files; this holds only the
 * members the diff module calls.
 */
package com.dallator.util.text;

import org.w3c.dom.Document;

/**
 * A document to be loaded, as text, and the document loaded from it.
 */
public class XMLSource {

	private String text;
	private Document document;

	public void setDocument(String text) {
		this.text = text;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public String getText() {
		return text;
	}

	public Document getDocument() {
		return document;
	}
}
