/*
 * Holds the four delta kinds as shared instances, each carrying its string value ("A=B", "A!=B",
 * "A", "B"). getDeltaFromValue maps such a string back to its instance, getAttributes wraps the
 * value in a deltaV2 attribute, and toString returns it.
 */
package com.lorsatia.pipe.filters.dx2;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Enumeration of the Delta values:
 * 
 * DELTA_UNCHANGED
 * DELTA_MODIFY
 * DELTA_A
 * DELTA_B
 */
public class Delta {
    private final String value;
    public static final Delta DELTA_UNCHANGED = new Delta("A=B");
    public static final Delta DELTA_MODIFY = new Delta("A!=B");
    public static final Delta DELTA_A = new Delta("A");
    public static final Delta DELTA_B = new Delta("B");
    public static final String LORSATIA_NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";
    public static final String DELTA_LOCALNAME = "deltaV2";
    
    /**
     * Being private, the constructor limits instances to the four constants, so the identity-based
     * equals that callers use compares kinds reliably.
     */
    private Delta(String value) {
        this.value = value;        
    }
    
    /**
     * Matching is exact and case-sensitive, so "A!=B" gives DELTA_MODIFY while "a!=b" throws
     * IllegalArgumentException; a null v throws NullPointerException.
     */
    public static Delta getDeltaFromValue(String v) {
        if (v.equals(DELTA_UNCHANGED.value)) {
            return DELTA_UNCHANGED;
        } else if (v.equals(DELTA_MODIFY.value)) {
            return DELTA_MODIFY;
        } else if (v.equals(DELTA_B.value)) {
            return DELTA_B;
        } else if (v.equals(DELTA_A.value)) {
            return DELTA_A;
        } else {
            throw new IllegalArgumentException("Supplied Delta value is invalid");
        }
    }
    
    public Attributes getAttributes() {
        // A fresh set is built on each call, so callers may change it without affecting other
        // calls.
        AttributesImpl attrs = new AttributesImpl();
        // The qualified name hard-codes the "lorsatia" prefix, so output only reads correctly when
        // that prefix is bound to LORSATIA_NS.
        attrs.addAttribute(LORSATIA_NS, DELTA_LOCALNAME, "lorsatia:" + DELTA_LOCALNAME, "CDATA", this.value);
        return attrs;
    }
    
    public String toString() {
        return this.value;
    }
}
