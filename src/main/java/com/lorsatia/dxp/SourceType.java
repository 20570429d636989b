/*
 * Works as a typesafe enumeration of source kinds. The private constructor limits instances to the
 * five constants, so they can be compared by reference, and toString returns each one's label.
 */
package com.lorsatia.dxp;

public class SourceType
{
    private final String label;

    private SourceType(String label)
    {
        this.label = label;
    }

    public String toString()
    {
        return label;
    }
    
    public static final SourceType UNDEFINED = new SourceType("UNDEFINED");
    public static final SourceType TEMPLATES = new SourceType("TEMPLATES");
    public static final SourceType CLASS = new SourceType("CLASS");
    public static final SourceType URL = new SourceType("URL");
    public static final SourceType FILE = new SourceType("FILE");
}
