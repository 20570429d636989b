package com.lorsatia.dxp;

/**
 * Signals a problem with a named resource.
 */
public class ResourceException 
    extends ProcessingException2 {

    /**
     * Construct a new ResourceException with a message, an originating
     * </code>Throwable</code> and the resource's name.
     * @param message the error message
     * @param exception the originating </code>Throwable</code>
     * @param resource the name of the resource causing the error
     */
    public ResourceException(String message, 
                             Throwable exception, 
                             String resource) {
        super(message, exception);
        // The resource name is stored as given, and it is not added to the message.
        resourceName = resource;
    }

    /**
     * Construct a new ResourceException with a message and the resource's name.
     * @param message the error message
     * @param resource the name of the resource causing the error
     */
    public ResourceException(String message, String resource) {
        // No cause is recorded, so the message and the resource name describe the whole failure.
        super(message);
        resourceName = resource;
    }

    /** 
     * Construct a new ResourceException with an originating
     * </code>Throwable</code> and the resource's name
     * @param exception the originating </code>Throwable</code>
     * @param resource the name resource causing the error
     */
    public ResourceException(Throwable exception, String resource) {
        // Only the cause is passed up, so the message comes from ProcessingException2.
        super(exception);
        resourceName = resource;
    }


    /**
     * Obtain the name of resource causing the error.
     * @return the name of resource causing the error
     */
    public  String getResourceName (){
        return resourceName;
    }

    /**
     * The field is public and can be reassigned, so getResourceName may not return the value given
     * to the constructor.
     */
    public String resourceName;
}
