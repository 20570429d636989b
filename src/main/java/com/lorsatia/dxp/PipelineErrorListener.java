package com.lorsatia.dxp;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * An <code>ErrorListener</code> for use in conjunction with XSLT that
 * ignores warnings and rethrows errors and fatal errors.
 */

public class PipelineErrorListener implements ErrorListener {

    /**
     * Warnings are dropped and the transformation continues.
     */
    public void warning(TransformerException exception) throws TransformerException {
    }

    public void error(TransformerException exception) throws TransformerException {
        // Rethrowing turns a recoverable error into a failure of the whole transformation.
        throw exception;
    }

    /**
     * Rethrowing keeps the original exception as it was reported.
     */
    public void fatalError(TransformerException exception) throws TransformerException {
        throw exception;
    }

}
