package com.lorsatia.dxp;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An <code>ErrorHandler</code> for the parsers of the compared inputs that
 * ignores warnings and rethrows errors and fatal errors.
 */

class ExceptionErrorHandler implements ErrorHandler {

    /**
     * Warnings are dropped silently.
     */
    public void warning(SAXParseException exception) throws SAXException {
    }

    public void error(SAXParseException exception) throws SAXException {
        // error() is called for recoverable problems, so rethrowing makes them stop the parse as
        // well.
        throw exception;
    }

    /**
     * The parse ends here in either case.
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        throw exception;
    }

}
