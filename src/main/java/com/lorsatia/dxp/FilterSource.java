package com.lorsatia.dxp;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Templates;

/**
 * Describes a stylesheet filter that can be loaded from a number of different
 * sources for use in a LorsaTia pipeline.
 */

public class FilterSource {

    /**
     * Constructs a FilterSource from a javax.xml.transform.Templates object See
     * {@link javax.xml.transform.Templates}
     * @param tmpl the Templates object
     */
    public FilterSource(Templates tmpl) {
        // Each constructor sets exactly one source field together with the matching type. The
        // getters check that type before returning the field.
        templates = tmpl;
        sourceType = SourceType.TEMPLATES;
    }

    /**
     * Constructs a FilterSource from a class object
     * @param cls the class used as the filter
     */
    public FilterSource(Class cls) {
        filterClass = cls;
        sourceType = SourceType.CLASS;
    }

    /**
     * Constructs a FilterSource from a URL
     * @param loc the location containing the filter
     */
    public FilterSource(URL loc) {
        url = loc;
        sourceType = SourceType.URL;
    }

    /**
     * Constructs a FilterSource from a file
     * @param file the file containing the filter
     */
    public FilterSource(File file) {
        this.file = file;
        sourceType = SourceType.FILE;
    }

    /**
     * Leaves the type UNDEFINED, so every source getter throws.
     */
    private FilterSource() {
    }

    /**
     * Parameter values are strings, and setting a name again replaces the earlier value.
     */
    private Map parameters = new HashMap();

    /**
     * Defines a parameter that will be applied for this filter at apply time.
     * @param n parameter name
     * @param v parameter value
     */
    public void setParameter(String n, String v) {
        parameters.put(n, v);
    }

    /**
     * Retrieve a parameter that is associated with this filter
     * @param n parameter name
     * @return the value of the passed parameter.
     */
    public String getParameter(String n) {
        return (String) parameters.get(n);
    }

    /**
     * Returns an iterator that returns key/value pairs where key and values are
     * parameter names and parameter values
     * @return an iterator over the parameter entries
     */
    public Iterator getParameterEntries() {
        // The iterator reads the live map. Removing through it removes parameters, and calling
        // setParameter while iterating causes ConcurrentModificationException.
        return parameters.entrySet().iterator();
    }

    /**
     * Stays UNDEFINED only for an instance made with the private constructor.
     */
    private SourceType sourceType = SourceType.UNDEFINED;
    private Templates templates = null;
    private Class filterClass = null;
    private URL url = null;
    private File file = null;

    /**
     * Returns the source type represented by this filter.
     * @return the source type represented by this filter
     */
    public SourceType getSourceType() {
        return sourceType;
    }

    /**
     * Returns the URL of this filter.
     * @return the URL of this filter
     * @throws UnsupportedOperationException if this filter is not represented by
     *             a URL
     */
    public URL getUrl() {

        // Asking for a source of the wrong type throws instead of returning null, so check
        // getSourceType first.
        if (sourceType != SourceType.URL) {
            throw new UnsupportedOperationException(
                    "parameter is not a URL, is a: " + sourceType.toString());
        }

        return url;
    }

    /**
     * Returns the class of this filter.
     * @return the class of this filter
     * @throws UnsupportedOperationException if this filter is not represented by a class
     */
    public Class getFilterClass() {

        if (sourceType != SourceType.CLASS) {
            throw new UnsupportedOperationException(
                    "parameter is not a Class, is a: " + sourceType.toString());
        }

        return filterClass;
    }

    /**
     * Returns the file of this filter.
     * @return the file of this filter
     * @throws UnsupportedOperationException if this filter is not represented by a
     *             file
     */
    public File getFile() {

        if (sourceType != SourceType.FILE) {
            throw new UnsupportedOperationException(
                    "parameter is not a File, is a: " + sourceType.toString());
        }

        return file;
    }

    /**
     * Returns the templates of this filter.
     * @return the templates of this filter
     * @throws UnsupportedOperationException if this filter is not represented by a
     *             templates
     */
    public Templates getTemplates() {

        if (sourceType != SourceType.TEMPLATES) {
            throw new UnsupportedOperationException(
                    "parameter is not a Templates, is a: " + sourceType.toString());
        }

        return templates;
    }

}
