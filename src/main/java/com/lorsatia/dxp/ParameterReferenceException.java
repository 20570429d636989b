package com.lorsatia.dxp;

/**
 * Describes an exceptional condition that may occur when a referenced
 * parameter does not exist.
 */
public class ParameterReferenceException extends TransformException {

    /**
     * Both fields are set only by the constructor.
     */
    private String elementName;
    private String attributeName;

    /**
     * Construct a new ParameterReferenceException with a message, a name of the attribute
     * containing the reference, and the name of the element containing the attribute.
     * @param message  the error message
     * @param attribName the name of the attribute containing the reference
     * @param elemName the name of the element containing the attribute
     */
    public ParameterReferenceException(String message,
                                       String attribName,
                                       String elemName) {
        // When thrown from DxpConfig, attribName receives the value of the element's name
        // attribute and elemName its tag name. getAttributeName therefore returns a parameter
        // name, not an attribute name.
        super(message);
        attributeName = attribName;
        elementName = elemName;
    }

    /**
     * Get the name of the attribute containing the invalid reference.
     * @return the name of the attribute containing the invalid reference.
     */
    public String getAttributeName() {
        return attributeName;
    }
    
    /**
     * Get the name of the element containing the attribute with the invalid
     * reference.
     * @return the name of the element containing the attribute with the invalid
     * reference
     */
    public String getElementName() {
        return elementName;
    }

}
