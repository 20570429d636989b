package com.lorsatia.dxp;

/**
 * Describes an exceptional condition that occurs whilst trying to derive a
 * Comparator from a DXP that doesn't define a Comparator pipeline.
 */
public class InvalidPipelineException extends TransformException {
   
    /**
     * Construct a new InvalidPipelineException with a message.
     * @param message the error message
     */
    public InvalidPipelineException(String message) {
        // DxpConfig.buildComparator throws this when the root element is not comparatorPipeline.
        super(message);
    }

}
