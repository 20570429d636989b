/*
 * Adapts SAX parser error callbacks to an ErrorListener2. Each callback hands the listener the
 * ProcessingException wrapped inside the SAXParseException if there is one, or else a new
 * ProcessingException built around the SAX exception. A null listener makes every callback do
 * nothing.
 */
package com.lorsatia.compare;

import com.lorsatia.api.ErrorListener2;
import com.lorsatia.api.ProcessingException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ErrorReporter implements ErrorHandler {
  private ErrorListener2 reporter;

  public ErrorReporter(ErrorListener2 rep) {
    reporter = rep;
  }
  
  public void error(SAXParseException exception) throws SAXException {
    if (reporter != null) {
      try {
        if (exception.getException() instanceof ProcessingException) {
          reporter.error((ProcessingException) exception.getException());
        } else {
          reporter.error(new ProcessingException(exception));          
        }
      } catch (ProcessingException pe) {
        // A ProcessingException thrown by the listener is rethrown to the parser as a
        // SAXException; fatalError does the same.
        throw new SAXException(pe);
      }
    }
  }

  public void fatalError(SAXParseException exception) throws SAXException {
    if (reporter != null) {
      try {
        if (exception.getException() instanceof ProcessingException) {
          reporter.fatalError((ProcessingException) exception.getException());
        } else {
          reporter.fatalError(new ProcessingException(exception));          
        }
      } catch (ProcessingException pe) {
        throw new SAXException(pe);
      }
    }
  }

  public void warning(SAXParseException exception) throws SAXException {
    if (reporter != null) {
      // Unlike error and fatalError, a ProcessingException thrown by the listener during a warning
      // is dropped, so the callback returns normally.
      try {
        if (exception.getException() instanceof ProcessingException) {
          reporter.warning((ProcessingException) exception.getException());
        } else {
          reporter.warning(new ProcessingException(exception));
        }
      } catch (ProcessingException pe) {
      }
    }
  }
}
