package com.lorsatia.dxp;

/**
 * Describes a source or filter of a class that is not supported.
 */
public class UnsupportedSourceException extends ProcessingException2 {
  
    /**
     * Construct a new UnsupportedSourceException with a message, a class being a
     * target of the load operation and an originating throwable.
     * @param message the error message
     * @param exception the originating </code>Throwable</code>
     * @param classInQuestion the class being a target of the load operation
     */
    public UnsupportedSourceException(String message, Throwable exception, Class classInQuestion) {
        // Message and cause go to ProcessingException2; the class is kept only in this class.
        super(message, exception);
        // A null class is accepted, so getTargetClass can return null.
        targetClass = classInQuestion;
    }

    /**
     * Construct a new UnsupportedSourceException with a message and a class being a target of the load operation.
     * @param message the error message
     * @param classInQuestion  the class being a target of the load operation
     */
    public UnsupportedSourceException(String message, Class classInQuestion) {
        // This constructor records no originating throwable.
        super(message);
        targetClass = classInQuestion;
    }
   
    /**
     * @return the class being a target of the loading
     * operation when this exception occurred.
     */
    public Class getTargetClass() {
        // The field is public, so this returns whatever it currently holds, possibly null.
        return targetClass;
    }

    /** the class being a target of the loading operation */
    public Class targetClass = null;
}
