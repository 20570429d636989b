/*
 * Rewrites a SAX stream of well-formed-delta XML, merging runs of lorsatia word and space elements
 * into buffered text that is written out when the run ends. A word or space carries a delta
 * attribute plus other attributes, and each other attribute names a wrapping element whose value
 * holds that element's attributes as a quoted name=value string. startElement, endElement and
 * characters send text into the unchanged, old or new buffer according to currentType.
 * flushBuffers runs when a run is broken by a differing word, a foreign element, an exchange
 * start, an old or new end, or a prefix mapping, and writes plain text, wrapped text, a
 * PCDATAmodify pair or an exchange. Fields carry state between these callbacks.
 */
package com.dallator.diff.filter;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
* XML filter class that handles well-formed-delta xml.
*<p/>
* The <lorsatia:word> and <lorsatia:space> elements are removed and the text they contain is buffered.
* The buffered text is then passed on either as plain text, wrapped in the elements described by the
* attributes of the removed elements, or as a nested well-formed-delta (lorsatia:PCDATAmodify or
* lorsatia:exchange) for changed text and attribute exchanges.
*/
public class XhtmlOutputStripFilter extends XMLFilterImpl {

    /**
     * Element and attribute names below are local names in this namespace; names written out are
     * built as prefix + ":" + local name.
     */
    private final String LORSATIA_NS = "http://www.lorsatia.com/ns/well-formed-delta-v1";
    private final String LORSATIA_PREFIX = "lorsatia";
    private final String SPACE_ELEMENT = "space";
    private final String WORD_ELEMENT = "word";
    private final String DELTA_ATTR = "delta";
    private final String PCDATA_MODIFY = "PCDATAmodify";
    private final String PCDATA_OLD = "PCDATAold";
    private final String PCDATA_NEW = "PCDATAnew";
    private final String OLD_ELEMENT = "old";
    private final String NEW_ELEMENT = "new";
    private final String EXCHANGE_ELEMENT = "exchange";
    private final String OLD_ATTRIBUTES = "old-attributes";
    private final String NEW_ATTRIBUTES = "new-attributes";

    /**
     * Values of the delta attribute; characters and flushBuffers compare currentType against
     * these.
     */
    private final String UNCHANGED = "unchanged";
    private final String ADD = "add";
    private final String DELETE = "delete";
    private final String WF_MODIFY = "WFmodify";

    /**
     * inExchange is true between the start and end of an exchange element; there, ADD or DELETE
     * text whose wrapping attributes are all stripped is written as plain text instead of a nested
     * PCDATAmodify.
     */
    private boolean inExchange = false;
    /**
     * These flags are set only between PCDATAold or PCDATAnew start and end tags, and split
     * WFmodify text between the two sides.
     */
    private boolean inOldPcdata = false;
    private boolean inNewPcdata = false;

    /**
     * oldText takes deleted text and the old side of WFmodify text, newText takes added text and
     * the new side, and unchangedText takes the rest; flushBuffers replaces all three with fresh
     * buffers.
     */
    private StringBuffer oldText = new StringBuffer();
    private StringBuffer newText = new StringBuffer();
    private StringBuffer unchangedText = new StringBuffer();

    /**
     * currentType is the delta of the text being buffered; it is set from a delta attribute, from
     * old and new elements, and by emitExchange as it writes nested tags.
     */
    private String currentType = null;

    /**
     * Maps prefixes to namespace URIs so that prefixed names inside serialized attribute strings
     * can be resolved.
     */
    private Map prefixMap = new HashMap();

    /**
     * currentAttributes holds the attributes of the word or space run being buffered, or null
     * before the first one.
     */
    private AttributesImpl currentAttributes = null;

    public XhtmlOutputStripFilter() {}

    public void startDocument()
        throws SAXException
    {
        // The xml prefix is never declared through startPrefixMapping, so it is added here for
        // names such as xml:lang.
        prefixMap.put("xml", "http://www.w3.org/XML/1998/namespace");
        super.startDocument();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        boolean emit = false;

        if (uri.equals(LORSATIA_NS)) {
            if (localName.equals(WORD_ELEMENT) || localName.equals(SPACE_ELEMENT)) {
                emit = false;
                // A change in attributes ends the run, so text gathered under the previous
                // attributes is written before they are replaced.
                if (! isSameAsCurrent(attributes)) { // there is something different about the attributes
                    flushBuffers();
                    // A copy is stored, because the parser may reuse its object; flushBuffers and
                    // emitExchange later empty the copy of its delta, old-attributes and
                    // new-attributes entries.
                    currentAttributes = new AttributesImpl(attributes);
                }

                // The type changes only when a delta attribute is present, so a word without one
                // keeps the type from before.
                if (attributes.getValue(LORSATIA_NS, DELTA_ATTR) != null) {
                    currentType = attributes.getValue(LORSATIA_NS, DELTA_ATTR);
                }
            } else if (localName.equals(EXCHANGE_ELEMENT)) {
                // Pending text is written first so that it comes before the exchange tag in the
                // output.
                flushBuffers();
                inExchange = true;
                emit = true;
            } else if (localName.equals(OLD_ELEMENT)) {
                // Text inside old or new children goes to oldText or newText through characters.
                currentType = DELETE;
                emit = true;
            } else if (localName.equals(NEW_ELEMENT)) {
                currentType = ADD;
                emit = true;
            } else if (localName.equals(PCDATA_MODIFY)) {
                // The PCDATA wrappers are dropped here; emitPcdata rebuilds them from the buffers
                // when they are flushed. Other lorsatia elements fall through with emit false and
                // are dropped too.
                emit = false;
            } else if (localName.equals(PCDATA_OLD)) {
                inOldPcdata = true;
                emit = false;
            } else if (localName.equals(PCDATA_NEW)) {
                inNewPcdata = true;
                emit = false;
            }
        } else { // not lorsatia namespace
            // Flushing before a foreign tag keeps buffered text ahead of it in document order.
            flushBuffers();
            emit = true;
            if (attributes.getValue(LORSATIA_NS, DELTA_ATTR) != null) {
                currentType = attributes.getValue(LORSATIA_NS, DELTA_ATTR);
            }
        }

        if (emit) {
            super.startElement(uri, localName, qName, attributes);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        boolean emit = false;

        if (uri.equals(LORSATIA_NS)) {
            // Ending a word does not flush, so consecutive words with equal attributes merge into
            // one run.
            if (localName.equals(WORD_ELEMENT) || localName.equals(SPACE_ELEMENT)) {
                emit = false;
            } else if (localName.equals(EXCHANGE_ELEMENT)) {
                inExchange = false;
                emit = true;
            } else if (localName.equals(OLD_ELEMENT)) {
                // The flush below runs before super.endElement at the bottom, so the buffered text
                // lands inside the old or new element.
                emit = true;
                // flush text/pcdata
                flushBuffers();
            } else if (localName.equals(NEW_ELEMENT)) {
                emit = true;
                // flush text/pcdata
                flushBuffers();
            } else if (localName.equals(PCDATA_MODIFY)) {
                emit = false;
            } else if (localName.equals(PCDATA_OLD)) {
                inOldPcdata = false;
                emit = false;
            } else if (localName.equals(PCDATA_NEW)) {
                inNewPcdata = false;
                emit = false;
            }
        } else { // not lorsatia namespace
            // Buffered text belongs inside this element, so it is written before the end tag.
            flushBuffers();

            emit = true;
        }

        if (emit) {
            super.endElement(uri, localName, qName);
        }
    }

    public void startPrefixMapping(String prefix, String uri)throws SAXException
    {
        // Mapping events come before their element's start tag, so pending text is written before
        // the new scope opens.
        flushBuffers();
        prefixMap.put(prefix, uri);
        super.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) {
        // After removal the prefix no longer resolves in parseAttributeString or
        // parseAttributeList.
        prefixMap.remove(prefix);
        // note: never pass on
    }

    public void characters(char[] chars, int start, int length) throws SAXException
    {
        // currentType must already be set by a delta attribute or an old or new element when the
        // first text arrives; text under any other type value is dropped.
        if (currentType.equals(UNCHANGED)) {
            unchangedText.append(chars, start, length);
        } else if (currentType.equals(ADD)) {
            newText.append(chars, start, length);
        } else if (currentType.equals(DELETE)) {
            oldText.append(chars, start, length);
        } else if (currentType.equals(WF_MODIFY)) {
            if (inOldPcdata) {
                oldText.append(chars, start, length);
            } else if (inNewPcdata) {
                newText.append(chars, start, length);
            } else {
                // WFmodify text outside PCDATAold and PCDATAnew is shared, so it is added to both
                // sides.
                oldText.append(chars, start, length);
                newText.append(chars, start, length);
            }
        }
    }

    private void emitText(StringBuffer buf) throws SAXException {
        // The buffer's contents are copied into a fresh array for the SAX call; an empty buffer
        // gives a zero-length characters event.
        char[] charsarr = new char[buf.length()];
        buf.getChars(0, buf.length(), charsarr, 0);
        super.characters(charsarr, 0, charsarr.length);
    }

    /**
     * Opens one element per attribute, nested in attribute order: the attribute's name becomes the
     * element name and its value is parsed into the element's attributes, so an attribute b with
     * value class="x" opens b with class set to x. Callers close them with endAttributes.
     */
    private void emitStartTags(Attributes attrs, boolean addDeltaAttr) throws SAXException {

        AttributesImpl realAttributes;
        // Under WFmodify every wrapping element is marked; otherwise only the outermost one is,
        // and attrs must hold at least one entry because index 0 is read.
        if (currentType.equals(WF_MODIFY)) {
            for (int loop = 0; loop < attrs.getLength(); loop++) {
                String value = attrs.getValue(loop);
                realAttributes = parseAttributeString(value);
                if (addDeltaAttr) {
                    realAttributes.addAttribute(LORSATIA_NS, DELTA_ATTR, LORSATIA_PREFIX + ":" + DELTA_ATTR, "CDATA", currentType);
                }
                super.startElement(attrs.getURI(loop), attrs.getLocalName(loop), attrs.getQName(loop), realAttributes);
            }
        } else {
            String value = attrs.getValue(0);
            realAttributes = parseAttributeString(value);
            if (addDeltaAttr) {
                realAttributes.addAttribute(LORSATIA_NS, DELTA_ATTR, LORSATIA_PREFIX + ":" + DELTA_ATTR, "CDATA", currentType);
            }
            super.startElement(attrs.getURI(0), attrs.getLocalName(0), attrs.getQName(0), realAttributes);
            // only the first element gets the delta attribute
            for (int loop = 1; loop < attrs.getLength(); loop++) {
                value = attrs.getValue(loop);
                realAttributes = parseAttributeString(value);
                super.startElement(attrs.getURI(loop), attrs.getLocalName(loop), attrs.getQName(loop), realAttributes);
            }
        }
    }

    /**
     * Reads name=value pairs, each value in single or double quotes and pairs separated by one
     * character. For class="a" id='b': '=' at 5, quote at 6, closing quote at 8 gives a; start
     * moves to 10, '=' at 12, closing quote at 15 gives b; start 17 finds no '=' and ends.
     */
    private AttributesImpl parseAttributeString(String attrstr) {
        AttributesImpl result = new AttributesImpl();

        int start = 0;
        int pos;
        int endPos;

        while ((pos = attrstr.indexOf('=', start)) != -1) {
            String ns = "";
            String localName;
            String prefix = "";

            String name = attrstr.substring(start, pos); // attribute name, possibly prefixed
            char ch = attrstr.charAt(pos + 1); // opening quote
            endPos = attrstr.indexOf(ch, pos + 2);
            String attrvalue = attrstr.substring(pos + 2, endPos);

            if (name.indexOf(":") != -1) {
                prefix = name.substring(0, name.indexOf(":"));
                localName = name.substring(name.indexOf(":") + 1);
                // The URI is whatever prefixMap holds, so an unmapped prefix passes null here,
                // unlike parseAttributeList.
                ns = (String)prefixMap.get(prefix);
            } else {
                localName = name;
            }

            result.addAttribute(ns, localName, name, "CDATA", attrvalue);
            // skip the closing quote and the separator
            start = endPos + 2;
        }

        return result;
    }

    private void endAttributes(Attributes attrs) throws SAXException {
        // Closes in reverse order so the end tags mirror the nesting opened by emitStartTags.
        for (int loop = attrs.getLength() - 1; loop >= 0; loop--) {
            super.endElement(attrs.getURI(loop), attrs.getLocalName(loop), attrs.getQName(loop));
        }
    }

    /**
     * Writes both sides of modified text as PCDATAmodify holding PCDATAold and PCDATAnew, each
     * possibly empty.
     */
    private void emitPcdata() throws SAXException {

        super.startElement(LORSATIA_NS, PCDATA_MODIFY, LORSATIA_PREFIX + ":" + PCDATA_MODIFY, new AttributesImpl());
        super.startElement(LORSATIA_NS, PCDATA_OLD, LORSATIA_PREFIX + ":" + PCDATA_OLD, new AttributesImpl());
        emitText(oldText);
        super.endElement(LORSATIA_NS, PCDATA_OLD, LORSATIA_PREFIX + ":" + PCDATA_OLD);

        super.startElement(LORSATIA_NS, PCDATA_NEW, LORSATIA_PREFIX + ":" + PCDATA_NEW, new AttributesImpl());
        emitText(newText);
        super.endElement(LORSATIA_NS, PCDATA_NEW, LORSATIA_PREFIX + ":" + PCDATA_NEW);

        super.endElement(LORSATIA_NS, PCDATA_MODIFY, LORSATIA_PREFIX + ":" + PCDATA_MODIFY);
    }

    /**
     * Writes the run as an exchange: the remaining attributes become WFmodify wrappers around an
     * exchange whose old side wraps oldText in old-attributes elements marked delete and whose new
     * side wraps newText in new-attributes elements marked add. currentType is left at the last
     * value assigned here.
     */
    private void emitExchange() throws SAXException {

        AttributesImpl oldatts = new AttributesImpl();
        AttributesImpl newatts = new AttributesImpl();

        // inner well-formed-delta tags
        if (currentAttributes.getValue(LORSATIA_NS, OLD_ATTRIBUTES) != null) {
            oldatts = parseAttributeList(currentAttributes.getValue(LORSATIA_NS, OLD_ATTRIBUTES));
            currentAttributes.removeAttribute( currentAttributes.getIndex(LORSATIA_NS, OLD_ATTRIBUTES) );
        }

        if (currentAttributes.getValue(LORSATIA_NS, NEW_ATTRIBUTES) != null) {
            newatts = parseAttributeList(currentAttributes.getValue(LORSATIA_NS, NEW_ATTRIBUTES));
            currentAttributes.removeAttribute( currentAttributes.getIndex(LORSATIA_NS, NEW_ATTRIBUTES) );
        }

        // The delta entry is dropped here; the wrappers get WFmodify through emitStartTags
        // instead.
        int i = currentAttributes.getIndex(LORSATIA_NS, DELTA_ATTR);
        if (i != -1) {
            currentAttributes.removeAttribute(i);
        }

        if (currentAttributes.getLength() > 0) {
            currentType = WF_MODIFY;
            emitStartTags(currentAttributes, true);
        }

        super.startElement(LORSATIA_NS, EXCHANGE_ELEMENT, LORSATIA_PREFIX + ":" + EXCHANGE_ELEMENT, new AttributesImpl());

        super.startElement(LORSATIA_NS, OLD_ELEMENT, LORSATIA_PREFIX + ":" + OLD_ELEMENT, new AttributesImpl());

        if (oldatts.getLength() > 0) {
            currentType = DELETE;
            emitStartTags(oldatts, true);
        }

        emitText(oldText);

        if (oldatts.getLength() > 0) {
            endAttributes(oldatts);
        }

        super.endElement(LORSATIA_NS, OLD_ELEMENT, LORSATIA_PREFIX + ":" + OLD_ELEMENT);


        super.startElement(LORSATIA_NS, NEW_ELEMENT, LORSATIA_PREFIX + ":" + NEW_ELEMENT, new AttributesImpl());

        if (newatts.getLength() > 0) {
            currentType = ADD;
            emitStartTags(newatts, true);
        }

        emitText(newText);

        if (newatts.getLength() > 0) {
            endAttributes(newatts);
        }

        super.endElement(LORSATIA_NS, NEW_ELEMENT, LORSATIA_PREFIX + ":" + NEW_ELEMENT);

        super.endElement(LORSATIA_NS, EXCHANGE_ELEMENT, LORSATIA_PREFIX + ":" + EXCHANGE_ELEMENT);

        if (currentAttributes.getLength() > 0) {
            endAttributes(currentAttributes);
        }
    }

    /**
     * Writes nothing when all three buffers are empty, but always resets them. The output form
     * depends on currentType and on what is left of currentAttributes after the delta entry is
     * removed; for an unchanged word with delta and attribute b holding class="x" and text hi, the
     * result is b with class x and delta unchanged around hi. Types other than the four known
     * values write nothing.
     */
    private void flushBuffers() throws SAXException {

        if (unchangedText.length() > 0 || newText.length() > 0 || oldText.length() > 0) {
            if (currentType.equals(UNCHANGED)) {
                if (currentAttributes != null) {
                    boolean addDeltaAttr;

                    // The delta entry is removed from the stored copy and re-added by
                    // emitStartTags only if it was present.
                    int i = currentAttributes.getIndex(LORSATIA_NS, DELTA_ATTR);
                    if (i != -1) {
                        currentAttributes.removeAttribute(i);
                        addDeltaAttr = true;
                    } else {
                        addDeltaAttr = false;
                    }

                    if (currentAttributes.getLength() > 0) {
                        emitStartTags(currentAttributes, addDeltaAttr);
                        emitText(unchangedText);
                        endAttributes(currentAttributes);
                    } else {
                        emitText(unchangedText);
                    }
                } else {
                    emitText(unchangedText);
                }
            } else if (currentType.equals(ADD) || currentType.equals(DELETE)) {
                if (currentAttributes != null) {
                    // A run with no attributes at all is written as plain text.
                    if (currentAttributes.getLength() != 0) {
                        boolean addDeltaAttr;
                        int i = currentAttributes.getIndex(LORSATIA_NS, DELTA_ATTR);
                        if (i != -1) {
                            currentAttributes.removeAttribute(i);
                            addDeltaAttr = true;
                        } else {
                            addDeltaAttr = false;
                        }

                        if (currentAttributes.getLength() > 0) {
                            emitStartTags(currentAttributes, addDeltaAttr);
                            emitText(currentType.equals(ADD) ? newText : oldText);
                            endAttributes(currentAttributes);
                        } else {
                            // With no wrappers left, text inside an exchange already sits in its
                            // old or new element, so it is written bare; outside one it becomes a
                            // PCDATAmodify pair.
                            if (inExchange) {
                                emitText(currentType.equals(ADD) ? newText : oldText);
                            } else {
                                emitPcdata();
                            }
                        }
                    } else {
                        emitText(currentType.equals(ADD) ? newText : oldText);
                    }
                } else {
                    // Added or deleted text that arrived before any word set currentAttributes
                    // becomes a PCDATAmodify pair.
                    emitPcdata();
                }
            } else if (currentType.equals(WF_MODIFY)) {
                // Either attribute list marks an attribute exchange, which emitExchange handles
                // together with the text.
                if (currentAttributes != null && (currentAttributes.getValue(LORSATIA_NS, OLD_ATTRIBUTES) != null || currentAttributes.getValue(LORSATIA_NS, NEW_ATTRIBUTES) != null)){
                    emitExchange();
                } else { // no attribute exchanges
                    if (currentAttributes != null) {

                        boolean addDeltaAttr;
                        int i = currentAttributes.getIndex(LORSATIA_NS, DELTA_ATTR);
                        if (i != -1) {
                            currentAttributes.removeAttribute(i);
                            addDeltaAttr = true;
                        } else {
                            addDeltaAttr = false;
                        }

                        if (currentAttributes.getLength() > 0) {
                            emitStartTags(currentAttributes, addDeltaAttr);

                            emitPcdata();

                            endAttributes(currentAttributes);
                        } else {
                            emitPcdata();
                        }
                    } else {
                        emitPcdata();
                    }
                }
            }
        }

        unchangedText = new StringBuffer();
        oldText = new StringBuffer();
        newText = new StringBuffer();
    }

    /**
     * When nothing is stored yet, the copy is taken here and true is returned, so the first word
     * does not flush. Attributes are matched by qualified name, so order does not matter; a name
     * missing from the stored copy counts as different. Once flushBuffers has removed the delta
     * entry from the copy, a word carrying the same delta differs in count and starts a fresh
     * copy.
     */
    private boolean isSameAsCurrent(Attributes attributes) {

        if (currentAttributes == null) {
            currentAttributes = new AttributesImpl(attributes);
            return true;
        }

        // check the number of attributes
        if( attributes.getLength() == currentAttributes.getLength() ) {
            for(int i = 0; i < attributes.getLength(); i++) {
                // get the i'th attribute name
                String qName = attributes.getQName(i);
                // Check that it is the same as the current attribute
                if( !attributes.getValue(qName).equals(currentAttributes.getValue(qName)) ) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same name=value format as parseAttributeString, but a null input gives an empty list, and an
     * unmapped prefix prints a warning and uses the empty namespace.
     */
    private AttributesImpl parseAttributeList(String attstr) {
        AttributesImpl result = new AttributesImpl();

        if (attstr != null) {

            int start = 0;
            int pos;
            int endPos;

            while ((pos = attstr.indexOf('=', start)) != -1) {
                String ns;
                String localName;
                String name = attstr.substring(start, pos); // attribute name, possibly prefixed
                char ch = attstr.charAt(pos + 1); // opening quote
                endPos = attstr.indexOf(ch, pos + 2);
                String attrvalue = attstr.substring(pos + 2, endPos);

                if (name.indexOf(':') == -1) {
                    localName = name;
                    ns = "";
                } else {
                    int colonPos = name.indexOf(':');
                    localName = name.substring(colonPos + 1);
                    String prefix = name.substring(0, colonPos);
                    ns = (String)prefixMap.get(prefix);

                    if (ns == null) {
                        System.out.println("WARNING: namespace for prefix '" + prefix + "' could not be found");
                        ns = "";
                    }

                }

                result.addAttribute(ns, localName, name, "CDATA", attrvalue);
                // skip the closing quote and the separator
                start = endPos + 2;
            }
        }
        return result;
    }
}
