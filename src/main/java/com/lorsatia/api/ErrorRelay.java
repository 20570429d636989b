/*
 * Adapts ErrorListener2 to the SAX ErrorHandler of its owning DualSourceParser. Each callback
 * wraps the ProcessingException in a SAXParseException with no locator and the fault as its cause.
 * It then calls the matching handler method, looking the handler up at each call. error and
 * fatalError rethrow the original fault even when the handler throws a SAXException, while warning
 * swallows that exception and returns.
 */
package com.lorsatia.api;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Passes the engine's errors on to the SAX error handler of a DualSourceParser.
 */
class ErrorRelay implements ErrorListener2 {
	
	private final DualSourceParser owner ; private boolean failed;

	ErrorRelay(DualSourceParser creator) {
		this.owner = creator; failed = false; 
	}
	
	public void error(ProcessingException fault) throws ProcessingException {
		try { 
			SAXParseException exception = new SAXParseException(fault.getMessage(), null, fault) ;
			exception.initCause(fault);
			DualSourceParser.errorHandlerOf(owner).error(exception) ; }
		catch (SAXException err) {/* Raise fault regardless */}
		// Runs whether or not the handler threw, so an error always stops the engine with the
		// original ProcessingException.
		throw fault; 
	}
	
	public void fatalError(ProcessingException fault) throws ProcessingException {
		try { 
			SAXParseException exception = new SAXParseException(fault.getMessage(), null, fault) ;
			exception.initCause(fault);
			DualSourceParser.errorHandlerOf(owner).fatalError(exception) ;
		} catch (SAXException err) {/* Raise fault regardless */}
		throw fault;
	}
	
	public boolean isFailed(){ return failed; }

	public void warning(ProcessingException warning) throws ProcessingException {
		try {
			SAXParseException exception = new SAXParseException(warning.getMessage(), null, warning) ;
			exception.initCause(warning); 
			DualSourceParser.errorHandlerOf(owner).warning(exception) ;
		} catch (SAXException err) {/* warnings are not rethrown */} 
	} 

}
