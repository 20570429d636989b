package com.lorsatia.dxp;

/**
 * Describes an exceptional condition that occurs in a parameter value.
 */
public class ParameterValueException extends TransformException {
    
    /**
     * The fields are package-private and can be reassigned within the package after construction.
     * When thrown from DxpConfig they hold the element's name attribute value and its tag name.
     */
    String attributeName = null;
    String elementName = null;

    /**
     * Construct a new ParameterValueException with a message and an originating
     * throwable, the name of the attribute that caused the error, and the
     * name of the element containing it.
     * @param message the error message
     * @param exception the originating </code>Throwable</code>
     * @param attribName the name of the attribute that caused the error
     * @param elemName the name of the element containing that attribute
     */
    public ParameterValueException(String message,
                                   Throwable exception,
                                   String attribName,
                                   String elemName) {
        // The originating throwable is passed up as the cause. The two names are stored as given,
        // and either may be null.
        super(message, exception);
        attributeName = attribName;
        elementName = elemName;

    }

    /**
     * Construct a new ParameterValueException with a message, and the name of
     * the attribute that caused the error, and the name of the element
     * containing it.
     * @param message the error message
     * @param attribName the name of the attribute that caused the error
     * @param elemName the name of the element containing that attribute
     */
    public ParameterValueException(String message,
                                   String attribName,
                                   String elemName) {
        // No cause is recorded here. DxpConfig uses this form when a parameter, feature or
        // property has both or neither of literalValue and parameterRef.
        super(message);
        attributeName = attribName;
        elementName = elemName;

    }

    /**
     * Get the name of the attribute that caused this exception.
     * @return the name of the attribute that caused this exception
     */
    public String getAttributeName() {
        return attributeName;
    }
    
    /**
     * Get the name of the element containing the attribute that caused this
     * exception
     * @return the name of the element containing the attribute that caused this exception
     */
    public String getElementName() {
        return elementName;
    }

}
