/*
 * Stand-in for the XML editor's ResourceAnchor, the class its XHTML resources are found beside.
 * The editor is not in these files.
 */
package com.dallator.xml.xhtml.resources;

public class ResourceAnchor {
}
