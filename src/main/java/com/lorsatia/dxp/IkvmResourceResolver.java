/*
 * Resolves references relative to an ikvmres: base URI by swapping everything after the base's
 * last slash for href. Any other base, or a failure, returns null, which tells the JAXP processor
 * to use its default resolution.
 */
package com.lorsatia.dxp;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

class IkvmResourceResolver implements URIResolver {

  public Source resolve(String href, String base) {
	// resolve relative references against an ikvmres: base URI
	if ((base != null) && base.startsWith("ikvmres:")){
	  int slashIndex = base.lastIndexOf('/');
	  if (slashIndex <= 0)
		return null;	
	  // For example, base "ikvmres:a/b/x.xsl" with href "y.xsl" becomes "ikvmres:a/b/y.xsl".
	  String stylesheetLocation = base.substring(0,slashIndex) + "/" + href;
	  try {
		 return new StreamSource(new URI(stylesheetLocation).toString());
	  }
	  catch (URISyntaxException e) {
		return null;
	  }
	}
	return null;
  }
}
