package com.lorsatia.dxp;

/**
 * A processing exception created from a message, a cause, or both.
 *
 */
public class ValidationException extends ProcessingException2 {

    /**
     * create a new instance with the specified message and cause.
     * @param message a message describing what went wrong.
     * @param cause the exception that caused processing to fail, and was therefore wrapped by this exception.
     */

    public ValidationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * create a new instance with the specified message.
     * @param message a message describing what went wrong.
     * 
     */

    public ValidationException(final String message) {
        super(message);
    }

    /**
         * create a new instance with the specified cause.
         * @param cause the exception that caused processing to fail, and 
         * was therefore wrapped by this exception.
     */

    public ValidationException(final Throwable cause) {
        super(cause);
    }



}
