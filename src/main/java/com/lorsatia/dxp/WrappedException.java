package com.lorsatia.dxp;

/**
 * A processing exception that wraps an underlying cause together with a message.
 *
 */
public class WrappedException extends ProcessingException2 {

    /**
     * create a new instance with the specified message and cause.
     * @param message a message describing what went wrong.
     * @param cause the exception that caused processing to fail, and was therefore wrapped by this exception.
     */

    public WrappedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
