package com.lorsatia.dxp;

/**
 * Describes an exception that occurs in the configuration of an operation.
 */

public class ConfigurationException2 extends ProcessingException2 {

    /**
     * Construct a new ConfigurationException2 with a message and an originating throwable.
     * @param message the error message
     * @param exception the originating </code>Throwable</code>
     */
    public ConfigurationException2(String message, 
                                   Throwable exception) {
        // The message and the originating throwable are both passed up unchanged to
        // ProcessingException2.
        super(message, exception);
    }

    /**
     * Construct a new ConfigurationException2 with a message.
     * @param message the error message
     */
    public ConfigurationException2(String message) {
        // No cause is recorded, so the message has to carry the whole explanation.
        super(message);
    }

}
