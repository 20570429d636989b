/*
 * Holds the one Throwable that a source-loading thread ended with. The joining thread can then ask
 * whether it was a ProcessingException or an Error and get it back with that type. A null value
 * means neither was recorded.
 */
package com.lorsatia.api;

class ThreadOutcome {

    private final XmlComparator owner;
    /**
     * This is written by the worker thread and read only after join, which makes the write visible
     * to the reader.
     */
    private Throwable error;

    private ThreadOutcome(XmlComparator owner)  {
        this.owner = owner;  this.error = null;
    }

    ThreadOutcome(XmlComparator owner, FirstSourceThread unused) {
        this(owner);
    }

    boolean hasException() {
        // instanceof is false for null, so an empty outcome reports false here and in hasError.
        return error instanceof ProcessingException;
    }

    boolean hasError() {
        return error instanceof Error;
    }

    ProcessingException getException() {
        if (error instanceof ProcessingException) return (ProcessingException)error;
        return null;
    }

    Error getError() {
        if (error instanceof Error) return (Error)error;
        return null;
    }

    void setError(Throwable error) {
        // A later call replaces any earlier value, so only the last failure is kept.
        this.error = error;
    }

}
