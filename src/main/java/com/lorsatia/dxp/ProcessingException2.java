package com.lorsatia.dxp;

import com.lorsatia.api.BaseException;

/**
 * The base class for the processing exceptions in this package.
 *
 */

public class ProcessingException2 extends BaseException {

    /**
     * create a new instance with the specified string as its message.
     */

    public ProcessingException2(final String message) {
        super(message);
    }

    /**
     * create a new instance with the specified exception as its cause.  This constructor just passes the exception
     * to the superclass constructor with the same signature.
     * @param cause the exception that caused processing to fail, and was therefore wrapped by this exception.
     */

    public ProcessingException2(final Throwable cause) {
        super(cause);
    }

    /**
     * create a new instance with the specified message and cause.
     * @param message a message describing what went wrong.
     * @param cause the exception that caused processing to fail, and was therefore wrapped by this exception.
     */

    public ProcessingException2(final String message, final Throwable cause) {
        super(message, cause);
    }
}
