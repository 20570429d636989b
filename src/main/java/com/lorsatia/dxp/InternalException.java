/*
 * Signals a broken internal precondition in the configuration loader, such as a missing filter
 * child, with a message, cause, or both.
 */
package com.lorsatia.dxp;

public class InternalException extends com.lorsatia.api.ApiException {

    public InternalException(String message){
        super(message);
    }

    public InternalException(Throwable cause){
        super(cause);
    }

    public InternalException(String message, Throwable cause){
        super(message, cause);
    }
}
