/*
 * Compares two XHTML strings and returns their difference as XML text, using a SAX and XSLT
 * comparator pipeline. diff first rewrites each input so that it carries the XHTML 1.0
 * Transitional DOCTYPE and records each input's DOCTYPE in firstDoctype and secondDoctype. When
 * filterContent holds a stylesheet, diff applies it to both texts, then passes them to runPipeline
 * with the input and output filter lists. The codebase field, read at the start of diff, gives the
 * base system id for resolving relative DTD references; without it the bundled "dtd/" resource
 * folder is used. pickDoctype reads the recorded doctypes, so normalizeDoctypes must run before
 * the pipeline methods.
 */
package com.dallator.diff.filter;

import com.lorsatia.pipe.filters.NormalizeSpace;
import com.lorsatia.pipe.filters.dx2.wbw.WordInfilter;
import com.lorsatia.pipe.filters.WordByWordOutfilter1;
import com.lorsatia.pipe.filters.WordByWordOutfilter2;
import com.dallator.diff.AbstractDiffStrategy;
import com.lorsatia.dxp.PipelineErrorListener;
import com.lorsatia.dxp.PipelinedComparator;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLエンジンを使用して、XHTMLファイルの比較を行う。
 */
public class XhtmlDiffStrategy extends AbstractDiffStrategy {
    /**
     * DOCTYPE of the first and second input as readDoctype reported it, or a synthetic XHTML
     * Transitional one when none was found; set by normalizeDoctypes.
     */
    DoctypeInfo firstDoctype = null;
    DoctypeInfo secondDoctype = null;
    /**
     * Static, so the value is shared by every instance; diff overwrites it only when the config
     * holds a Boolean "debug" entry.
     */
    static boolean debug = false;

    private final String xhtmlPublicId = "-//W3C//DTD XHTML 1.0 Transitional//EN";
    private final String xhtmlDtdName = "xhtml1-transitional.dtd";
    /**
     * Declaration inserted or substituted by normalizeDoctypes and addDoctype; its system id is
     * relative, so it resolves against whatever base system id the parser is given.
     */
    private final String xhtmlDoctype = "<!DOCTYPE html PUBLIC "
            + '"' + xhtmlPublicId + '"'
            + " "
            + '"' + xhtmlDtdName + '"' + ">";

    /**
     * Base system id taken from the "codebase" config entry on each diff call; when null, the
     * bundled "dtd/" or package resource folder is used instead.
     */
    private String codebase = null;

    /**
     * 設定を使用して差分処理を行う。
     * 
     * @param a
     *            ファイルA
     * @param b
     *            ファイルB
     * @return 差分結果
     */
    public String diff(String a, String b) throws Exception {
        // Both config values are cast directly, so a non-String codebase or a non-Boolean debug
        // entry throws ClassCastException here.
        codebase = (String) getConfig("codebase");
        Boolean debugValue = (Boolean) getConfig("debug");

        debug = (debugValue == null ? XhtmlDiffStrategy.debug : debugValue.booleanValue());
        // The entry is removed because applyOutputProperties passes every config entry to a
        // Transformer as an output property.
        if (null != codebase) {
            config.remove("codebase");
        }

        // A two-element array lets normalizeDoctypes hand back both rewritten texts.
        String[] tmp = { a, b };

        normalizeDoctypes(tmp);

        String before = tmp[0];
        String after = tmp[1];

        if (filterContent != null) {
            InputSource inSourceA = new InputSource(new StringReader(before));

            // The bundled DTD folder is the base when the first document is XHTML Transitional (by
            // public id, or by a system id ending in the DTD file name) or when no codebase is
            // set; otherwise codebase is used. firstDoctype is never null here, because
            // normalizeDoctypes always records one.
            if ("-//W3C//DTD XHTML 1.0 Transitional//EN".equals(firstDoctype.publicId)
                    || (null != firstDoctype.systemId && firstDoctype.systemId.endsWith("xhtml1-transitional.dtd"))
                    || codebase == null) {
                inSourceA.setSystemId(getDtdBaseUrl());
            } else {
                inSourceA.setSystemId(codebase);
            }

            InputSource inSourceB = new InputSource(new StringReader(after));

            // Same base choice for the second document, judged by secondDoctype.
            if ("-//W3C//DTD XHTML 1.0 Transitional//EN".equals(secondDoctype.publicId)
                    || (null != secondDoctype.systemId && secondDoctype.systemId.endsWith("xhtml1-transitional.dtd"))
                    || codebase == null) {
                inSourceB.setSystemId(getDtdBaseUrl());
            } else {
                inSourceB.setSystemId(codebase);
            }

            String temp = null;
            // transformWithFilter returns null on any failure, in which case the unfiltered text
            // is kept for that side.
            before = (null == (temp = transformWithFilter(inSourceA, false)) ? before
                    : temp);
            after = (null == (temp = transformWithFilter(inSourceB, false)) ? after
                    : temp);
        }

        // The debug dump runs a separate comparison with getOutputFilters(true), so the printed
        // delta lacks the final XSLT, element and unmarkup stages.
        if (XhtmlDiffStrategy.debug) {
            printDelta(new InputSource(new StringReader(before)), new InputSource(
                    new StringReader(after)));
        }

        // New StringReaders are needed because each InputSource's reader is consumed by one parse.
        return runDeltaPipeline(new InputSource(new StringReader(before)),
                new InputSource(new StringReader(after)));
    }

    /**
     * Stream input is not handled: every call throws.
     */
    public String diff(InputStream a, InputStream b) throws Exception {
        throw new RuntimeException("This method doesn't supported yet");
    }

    /**
     * DOCTYPE宣言を正規化し、その結果を引数の配列に格納する。 <br/>
     * 
     * 正規化とは、&lt;!DOCTYPE...&gt;形式がXhtml Transitional DTDの形式になることを意味する。
     * XhtmlのDOCTYPE宣言 が存在しなければ、DOCTYPE宣言を付加する事とする。
     * <br/>
     * @param xhtml xhtml文書
     */
    void normalizeDoctypes(String[] xhtml) {
        // One buffer is reused for both documents; setLength(0) clears it between them.
        StringBuffer buf = null;

        // Post-decrement visits i = 1 and then i = 0, so the second document is processed before
        // the first.
        for (int i = 2; i-- > 0;) {
            String text = xhtml[i];
            DoctypeInfo doctype = readDoctype(new InputSource(new StringReader(text)));

            // A null result means readDoctype saw no DOCTYPE, which also happens when parsing
            // fails before one is reached.
            if (null == doctype) {
                xhtml[i] = addDoctype(text);
                doctype = new DoctypeInfo("html", xhtmlPublicId, xhtmlDtdName);
            } else if (!xhtmlPublicId.equals(doctype.publicId)) {
                if (null == buf) {
                    buf = new StringBuffer(text.length());
                } else {
                    buf.setLength(0);
                }

                buf.append(text.substring(0, text.indexOf("<!DOCTYPE")));
                buf.append(xhtmlDoctype);
                buf.append(text.substring(text.indexOf("<" + doctype.rootElement)));
                xhtml[i] = buf.toString();
            }

            // The recorded doctype is the one read from the source, not the substituted one, so
            // diff can still see the original ids.
            if (0 == i) {
                firstDoctype = doctype;
            } else {
                secondDoctype = doctype;
            }
        }
    }

    /**
     * Filter order in the list is the order passed to the comparator; entries are either filter
     * classes or URLs of XSLT resources found next to this class.
     */
    List getInputFilters() throws Exception {
        List filters = new ArrayList();

        filters.add(RodiffMarkupFilter.class);
        filters.add(NormalizeSpace.class);
        filters.add(new URL(getClass().getResource("xhtml-infilter1.xsl")
                .toString()));

        // Only a Boolean TRUE selects WordByWordFilter; an absent value or a value of any other
        // type falls back to WordInfilter.
        if (Boolean.TRUE.equals(getConfig("CharacterCompare"))) {
            filters.add(WordByWordFilter.class);
        } else {
            filters.add(WordInfilter.class);
        }

        return filters;
    }

    /**
     * With forRodiffPipeline true, only the two word-by-word output filters are returned, which is
     * what printDelta uses; otherwise the outfilter stylesheet and the two Rodiff filters follow
     * them.
     */
    List getOutputFilters(boolean forRodiffPipeline) throws Exception {
        List filters = new ArrayList();

        filters.add(WordByWordOutfilter1.class);
        filters.add(WordByWordOutfilter2.class);

        if (!forRodiffPipeline) {
            filters.add(new URL(getClass().getResource("xhtml-outfilter1.xsl").toString()));
            filters.add(RodiffElementFilter.class);
            filters.add(RodiffUnmarkupFilter.class);
        }

        return filters;
    }

    String runDeltaPipeline(InputSource sourceA, InputSource sourceB) throws Exception {
        PipelinedComparator c = null;

        c = new PipelinedComparator();
        c.setInputFilters(getInputFilters());
        c.setOutputFilters(getOutputFilters(false));

        return runPipeline(sourceA, sourceB, c);
    }

    /**
     * Compares into a DOM tree, adds namespace declarations to its root, flattens it to text with
     * DeltaFlattener, then reparses that text through createOutputFilterChain and serializes it
     * with the chosen DOCTYPE and the config output properties.
     */
    String runFullDeltaPipeline(InputSource sourceA, InputSource sourceB)
            throws Exception {
        StringWriter writer = new StringWriter();

        try {
            PipelinedComparator c = null;

            c = new PipelinedComparator();

            // This input chain differs from getInputFilters: it has WhitespaceFilter and
            // WellFormedDeltaFilter and no word splitting stage.
            List inputFilters = new ArrayList();

            inputFilters.add(RodiffMarkupFilter.class);
            inputFilters.add(WhitespaceFilter.class);
            inputFilters.add(new URL(getClass().getResource("xhtml-infilter1.xsl")
                    .toString()));
            inputFilters.add(WellFormedDeltaFilter.class);

            c.setInputFilters(inputFilters);

            List outputFilters = new ArrayList();

            outputFilters.add(XhtmlOutputStripFilter.class);
            c.setOutputFilters(outputFilters);

            SAXSource a = new SAXSource(sourceA);
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser()
                    .getXMLReader();

            xmlReader.setEntityResolver(new DtdResolver());
            disableExternalEntities(xmlReader);

            // Each source needs its own reader, because one XMLReader cannot parse two documents
            // at the same time.
            XMLReader xmlReader2 = SAXParserFactory.newInstance().newSAXParser()
                    .getXMLReader();

            xmlReader2.setEntityResolver(new DtdResolver());
            disableExternalEntities(xmlReader2);

            // The base system id follows the same codebase rule as runPipeline; it must be set
            // before parsing so that the relative DTD reference resolves.
            if (codebase == null) {
                sourceA.setSystemId(getClass().getResource("dtd/").toString());
            } else {
                sourceA.setSystemId(codebase);
            }

            if (codebase != null) {
                sourceB.setSystemId(codebase);
            } else {
                sourceB.setSystemId(getClass().getResource("dtd/").toString());
            }

            a.setXMLReader(xmlReader);

            SAXSource b = new SAXSource(sourceB);

            b.setXMLReader(xmlReader2);

            DOMResult result = new DOMResult();

            c.setComparatorFeature("http://lorsatia.com/api/feature/isFullDelta", true);
            c.setComparatorFeature("http://lorsatia.com/api/feature/enhancedMatch1", true);

            DoctypeInfo doctype1 = pickDoctype();

            if (null != doctype1) {
                if (doctype1.systemId != null) {
                    c.setOutputProperty("doctype-system", doctype1.systemId);
                }

                if (doctype1.publicId != null) {
                    c.setOutputProperty("doctype-public", doctype1.publicId);
                }
            }

            c.setOutputProperty("indent", "no");

            c.compare(a, b, result);

            // A DOMResult created without a node receives a new Document from the transformer, so
            // the cast holds.
            Document doc = (Document) result.getNode();

            // ルート要素に名前空間宣言を追加する。
            doc.getDocumentElement().setAttribute("xmlns:lorsatia",
                    "http://www.lorsatia.com/ns/well-formed-delta-v1");
            doc.getDocumentElement().setAttribute("xmlns:p0",
                    "http://www.w3.org/1999/xhtml");
            doc.getDocumentElement().setAttribute("xmlns:rodiff",
                    "http://www.dallator.com/ns/diff/rodiff");

            DeltaFlattener flattener = new DeltaFlattener();
            StringWriter sw = new StringWriter();

            // normalize merges adjacent text nodes before flattening.
            doc.normalize();
            flattener.flattenAndWrite(doc, sw);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            // The DOCTYPE set on the comparator does not carry over to this second serialization,
            // so it is set again here.
            if ((null != doctype1) && (null != doctype1.publicId)) {
                transformer.setOutputProperty("doctype-public", doctype1.publicId);
            }

            if ((null != doctype1) && (null != doctype1.systemId)) {
                transformer.setOutputProperty("doctype-system", doctype1.systemId);
            }

            transformer.setOutputProperty("indent", "no");
            transformer.setOutputProperty("method", "xml");

            XMLFilter outputChain = createOutputFilterChain();

            // The XMLFilter chain acts as the XMLReader for the flattened text, so the final
            // transform sees the events after the outfilter stylesheet and the two Rodiff filters.
            SAXSource saxSource = new SAXSource(outputChain, new InputSource(new StringReader(sw
                    .getBuffer().toString())));

            // Applied after the explicit properties, so config entries override indent, method and
            // the doctype values set above.
            applyOutputProperties(transformer);
            transformer.transform(saxSource, new StreamResult(writer));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return writer.getBuffer().toString();
    }

    /**
     * Parses both sources with entity-restricted readers and streams the comparator's SAX output
     * through an identity TransformerHandler into a string.
     */
    private String runPipeline(final InputSource a, final InputSource b,
            final PipelinedComparator c) throws Exception {
        StringWriter writer = new StringWriter();

        SAXSource fileA = new SAXSource(a);
        final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser()
                .getXMLReader();

        xmlReader.setEntityResolver(new DtdResolver());
        disableExternalEntities(xmlReader);

        XMLReader xmlReader2 = SAXParserFactory.newInstance().newSAXParser()
                .getXMLReader();

        xmlReader2.setEntityResolver(new DtdResolver());
        disableExternalEntities(xmlReader2);

        // Both sources get the same base; any system id set earlier on these InputSources is
        // overwritten.
        if (codebase == null) {
            a.setSystemId(getClass().getResource("dtd/").toString());
            b.setSystemId(getClass().getResource("dtd/").toString());
        } else {
            a.setSystemId(codebase);
            b.setSystemId(codebase);
        }

        fileA.setXMLReader(xmlReader);

        SAXSource fileB = new SAXSource(b);

        fileB.setXMLReader(xmlReader2);

        // The identity handler serializes the comparator's SAX events; its transformer settings
        // must be made before the comparison starts.
        final SAXTransformerFactory stf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        final StreamResult sr = new StreamResult(writer);
        final TransformerHandler th = stf.newTransformerHandler();

        th.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        // After normalizeDoctypes both doctypes are set, so the second document's DOCTYPE is
        // written to the output.
        DoctypeInfo doctype = pickDoctype();

        if (null != doctype) {
            if (doctype.systemId != null) {
                th.getTransformer().setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
                        doctype.systemId);
            }

            if (doctype.publicId != null) {
                th.getTransformer().setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,
                        doctype.publicId);
            }
        }

        th.getTransformer().setOutputProperty(OutputKeys.METHOD, "xml");
        th.getTransformer().setOutputProperty(OutputKeys.INDENT, "no");
        th.setResult(sr);

        SAXResult sax = new SAXResult(th);

        // DeltaV2フラグをfalseにする
        c.setComparatorFeature("http://lorsatia.com/api/feature/deltaV2", false);
        c.setComparatorFeature("http://lorsatia.com/api/feature/isFullDelta", true);
        c.setComparatorFeature("http://lorsatia.com/api/feature/enhancedMatch1", true);
        c.compare(fileA, fileB, sax);

        return writer.getBuffer().toString();
    }

    /**
     * URL of the "dtd/" resource folder next to this class, used as a base for the relative XHTML
     * DTD system id.
     */
    String getDtdBaseUrl() {
        return getClass().getResource("dtd/").toString();
    }

    /**
     * Throws SAXException when the parser does not recognize the feature or property, which aborts
     * the caller's setup.
     */
    private void disableExternalEntities(XMLReader reader) throws SAXException {
        // References to external general entities are not expanded.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // No external DTD or parameter entity is read but those DtdResolver gives from the resources.
        reader.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    }

    /**
     * Prints the delta to standard output using the reduced output filter list.
     */
    void printDelta(InputSource sourceA, InputSource sourceB) throws Exception {
        PipelinedComparator c = new PipelinedComparator();

        c.setInputFilters(getInputFilters());
        c.setOutputFilters(getOutputFilters(true));
        System.out.println(runPipeline(sourceA, sourceB, c));
    }

    /**
     * Prefers the second document's DOCTYPE; it returns null only if neither was recorded, that
     * is, before normalizeDoctypes has run.
     */
    DoctypeInfo pickDoctype() {
        if ((null != firstDoctype) && (null != secondDoctype)) {
            return secondDoctype;
        } else if (null != firstDoctype) {
            return firstDoctype;
        } else {
            return secondDoctype;
        }
    }

    /**
     * Builds the chain parser → NormalizeSpace → xhtml-infilter.xsl → word-by-word-infilter.xsl
     * and returns its last filter, which is the reader to parse with.
     */
    XMLFilter createInputFilterChain() throws Exception {
        SAXParserFactory pf = SAXParserFactory.newInstance();

        pf.setNamespaceAware(true);
        pf.setValidating(false);

        SAXParser p = pf.newSAXParser();
        XMLReader parentReader = p.getXMLReader();

        parentReader.setEntityResolver(new DtdResolver());

        TransformerFactory tFactory = TransformerFactory.newInstance();

        // The cast to SAXTransformerFactory and newXMLFilter require both SAX features, so a
        // factory without them is refused.
        if (!tFactory.getFeature("http://javax.xml.transform.sax.SAXSource/feature")
                || !tFactory
                        .getFeature("http://javax.xml.transform.sax.SAXResult/feature")) {
            throw new RuntimeException("error");
        }

        SAXTransformerFactory stf = (SAXTransformerFactory) tFactory;
        String basePath = getClass().getResource("").getPath();
        InputStream stripFilter = getClass().getResourceAsStream("strip-whitespace.xsl");
        InputStream filter2 = getClass().getResourceAsStream("xhtml-infilter.xsl");
        InputStream wordFilter = getClass().getResourceAsStream(
                "word-by-word-infilter.xsl");
        XMLFilter filter01 = new com.lorsatia.pipe.filters.NormalizeSpace();

        XMLFilter filter03 = stf.newXMLFilter(new StreamSource(filter2));
        XMLFilter filter04 = stf.newXMLFilter(new StreamSource(wordFilter));

        // newXMLFilter compiles its stylesheet when the filter is created, so the streams can be
        // closed before the chain is used.
        stripFilter.close();
        filter2.close();
        wordFilter.close();

        disableExternalEntities(parentReader);
        // Parent links run from the parser outward; events therefore pass through NormalizeSpace
        // first and the word stylesheet last.
        filter01.setParent(parentReader);
        filter03.setParent(filter01);
        filter04.setParent(filter03);

        return filter04;
    }

    /**
     * Builds the chain parser → xhtml-outfilter.xsl → RodiffElementFilter → RodiffUnmarkupFilter
     * and returns the last filter; runFullDeltaPipeline uses it to reparse the flattened delta.
     */
    XMLFilter createOutputFilterChain() throws Exception {
        SAXParserFactory pf = SAXParserFactory.newInstance();

        pf.setNamespaceAware(true);
        pf.setValidating(false);

        SAXParser p = pf.newSAXParser();
        XMLReader parentReader = p.getXMLReader();

        parentReader.setEntityResolver(new DtdResolver());

        TransformerFactory tFactory = TransformerFactory.newInstance();

        if (!tFactory.getFeature("http://javax.xml.transform.sax.SAXSource/feature")
                || !tFactory
                        .getFeature("http://javax.xml.transform.sax.SAXResult/feature")) {
            throw new RuntimeException("error");
        }

        SAXTransformerFactory stf = (SAXTransformerFactory) tFactory;
        InputStream filter1 = getClass().getResourceAsStream("xhtml-outfilter.xsl");
        XMLFilter filter01 = stf.newXMLFilter(new StreamSource(filter1));
        filter1.close();
        XMLFilter filter02 = new RodiffElementFilter();
        XMLFilter filter03 = new RodiffUnmarkupFilter();

        filter01.setEntityResolver(new DtdResolver());
        filter02.setEntityResolver(new DtdResolver());
        filter03.setEntityResolver(new DtdResolver());
        disableExternalEntities(parentReader);
        filter01.setParent(parentReader);
        filter02.setParent(filter01);
        filter03.setParent(filter02);

        return filter03;
    }

    /**
     * Compiles the stylesheet text in filterContent into one XMLFilter over a namespace-aware
     * parser. The DoctypeReader error handler ignores warnings and recoverable errors; fatal
     * errors still throw through DefaultHandler.
     */
    XMLFilter createFilterFromContent(boolean includeExtraFilter) throws Exception {
        SAXParserFactory pf = SAXParserFactory.newInstance();

        pf.setNamespaceAware(true);
        pf.setValidating(false);

        SAXParser p = pf.newSAXParser();
        XMLReader parentReader = p.getXMLReader();

        parentReader.setEntityResolver(new DtdResolver());
        parentReader.setErrorHandler(new DoctypeReader());
        disableExternalEntities(parentReader);

        TransformerFactory tFactory = TransformerFactory.newInstance();

        if (!tFactory.getFeature("http://javax.xml.transform.sax.SAXSource/feature")
                || !tFactory
                        .getFeature("http://javax.xml.transform.sax.SAXResult/feature")) {
            throw new RuntimeException("error");
        }

        SAXTransformerFactory stf = (SAXTransformerFactory) tFactory;
        XMLFilter filter = stf.newXMLFilter(new StreamSource(new StringReader(
                filterContent)));

        filter.setParent(parentReader);
        filter.setErrorHandler(new DoctypeReader());

        return filter;
    }

    /**
     * Xhtml文書にdoctype宣言を付加する。 Xhtml文書にすでにDoctype宣言が付加されていれば、何もしない。
     * <br/>
     * @param xhtmlStr xhtml文書
     * @param src 使用しない
     * @return doctype宣言付きのxhtml文書
     */
    String ensureDoctype(String xhtmlStr, DoctypeInfo src) {
        StringWriter sw = new StringWriter();
        String data = null;

        try {
            // doctype宣言が埋まっていなければ、追加する
            data = hasDoctype(xhtmlStr) ? xhtmlStr : addDoctype(xhtmlStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 文書先頭のXML宣言部の終了位置を得る。
     * 
     * @param s 文書
     * @return XML宣言部の終了位置。見つからなければ-1
     */
    int findXmlDeclEnd(String s) {
        // The declaration must start at index 0 with its attributes in the order version,
        // encoding, standalone; leading whitespace or a byte order mark gives -1. For `<?xml
        // version="1.0" encoding="UTF-8"?><html>` the match ends at index 38, which is returned.
        String regex = "^\\<\\?xml\\s+version=(\"1.0\"|'1.0'|\"1.1\"|'1.1')([\\s]+encoding=(\"[A-Za-z0-9._-]*\"|'[A-Za-z0-9._-]*'))?([\\s]+standalone=(\"yes\"|\"no\"|'yes'|'no'))?\\s*\\?\\>";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(s);

        if (m.find()) {
            return m.start() == 0 ? m.end() : -1;
        }

        return -1;
    }

    boolean hasDoctype(String xhtml) {
        // True only when "<!DOCTYPE" occurs and the first "<html" does not come before it. A text
        // with no "<html" at all gives false, because indexOf returns -1, which is below any
        // DOCTYPE position.
        if (xhtml.indexOf("<!DOCTYPE") != -1) {
            int doctypePos = xhtml.indexOf("<!DOCTYPE");

            if (xhtml.indexOf("<html") < doctypePos) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Places the declaration directly after a leading XML declaration, or at the very start when
     * there is none. With the 38-character declaration above, the DOCTYPE is inserted at index 38,
     * just before "<html>".
     */
    public String addDoctype(String s) {
        int xmlDeclEnd = findXmlDeclEnd(s);

        if (xmlDeclEnd != -1) {
            StringBuffer buf = new StringBuffer(s);

            buf.insert(xmlDeclEnd, xhtmlDoctype);

            return buf.toString();
        } else {
            return new StringBuffer().append(xhtmlDoctype).append(s).toString();
        }
    }

    /**
     * Passes every config entry to the Transformer as an output property. A value that is not a
     * String or a key the transformer rejects raises an exception, which is printed to standard
     * error; that entry is then skipped and the loop continues.
     */
    void applyOutputProperties(Transformer trans) {
        if (null != config && 0 != config.size()) {
            for (Iterator i = config.keySet().iterator(); i.hasNext();) {
                String key = (String) i.next();

                try {
                    trans.setOutputProperty(key, (String) config.get(key));
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }
            }
        }
    }

    /**
     * Parses only up to the DOCTYPE: DoctypeReader.startDTD records it and throws, which ends the
     * parse before any external DTD is read. Returns null when the document has no DOCTYPE or
     * parsing fails before reaching one.
     */
    DoctypeInfo readDoctype(InputSource sourceA) {
        DoctypeReader reader = new DoctypeReader();

        try {
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser()
                    .getXMLReader();

            if (codebase != null) {
                sourceA.setSystemId(codebase);
            } else {
                // Without a codebase, the base is this class's package resource folder, not its
                // "dtd/" subfolder.
                sourceA.setSystemId(getClass().getResource("").toString());
            }

            disableExternalEntities(xmlReader);
            xmlReader.setContentHandler(reader);
            xmlReader.setEntityResolver(new DtdResolver());
            // startDTD is a LexicalHandler callback, so the reader must be registered as lexical
            // handler for the DOCTYPE to be seen.
            xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler",
                    reader);
            xmlReader.parse(sourceA);
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            // DOCTYPE取得後の解析中断もここに来る
        } catch (IOException e) {
            e.printStackTrace();
        }

        return reader.doctype;
    }

    /**
     * filterContentのXSLTを適用し、その結果を返す。
     * <br/>
     * needsXMLSchemaFilterがtrueの場合は、さらにignorefilter.xslを適用する。
     * <br/>
     * @param source 変換対象
     * @param needsXMLSchemaFilter ignorefilter.xslを適用するかどうか
     * @return 変換結果
     */
    String transformWithFilter(InputSource source, boolean needsXMLSchemaFilter) {
        StringWriter sw = new StringWriter();

        try {
            SAXSource sSource = new SAXSource(source);
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();

            parserFactory.setNamespaceAware(true);

            XMLReader sourceReader = parserFactory.newSAXParser().getXMLReader();

            sourceReader.setEntityResolver(new DtdResolver());
            disableExternalEntities(sourceReader);
            sSource.setXMLReader(sourceReader);
            StreamSource filterSource = new StreamSource(new StringReader(filterContent));
            // The stylesheet in filterContent is compiled again on every call.
            Transformer transformer = TransformerFactory.newInstance().newTransformer(filterSource);

            // A failure of the transformation is thrown, not only printed, so that no partial text
            // is returned.
            transformer.setErrorListener(new PipelineErrorListener());
            transformer.setOutputProperty("standalone", "no");
            transformer.setOutputProperty("indent", "no");
            transformer.setOutputProperty("method", "xml");
            // The output always declares XHTML Transitional with the relative DTD name, matching
            // the public id and file name that diff checks when choosing a base.
            transformer.setOutputProperty("doctype-system", "xhtml1-transitional.dtd");
            transformer.setOutputProperty("doctype-public",
                    "-//W3C//DTD XHTML 1.0 Transitional//EN");
            transformer.transform(sSource, new StreamResult(sw));

            // Runs a second pass of ignorefilter.xsl over the first pass's text; diff always
            // passes false.
            if (needsXMLSchemaFilter) {
                InputStream stream = getClass().getResourceAsStream("ignorefilter.xsl");

                StreamSource ignoreSource = new StreamSource(stream);

                Transformer transformer2 = TransformerFactory.newInstance()
                        .newTransformer(ignoreSource);

                stream.close();

                transformer2.setOutputProperty("standalone", "no");
                transformer2.setOutputProperty("indent", "no");
                transformer2.setOutputProperty("method", "xml");

                StreamSource sSource2 = new StreamSource(new StringReader(sw.getBuffer()
                        .toString()));

                sw.flush();
                // A fresh writer ensures the result holds only the second pass's output.
                sw = new StringWriter();
                transformer2.transform(sSource2, new StreamResult(sw));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sw = null;
        }

        return (sw == null ? null : sw.getBuffer().toString());
    }

    /**
     * Content, lexical and error handler used to capture the DOCTYPE; only the doctype field is
     * filled in.
     */
    class DoctypeReader extends DefaultHandler implements LexicalHandler {
        String elementName;
        String systemIdText;
        String publicIdText;
        XhtmlDiffStrategy.DoctypeInfo doctype = null;

        DoctypeReader() {
            elementName = null;
            systemIdText = null;
            publicIdText = null;
            doctype = null;
        }

        /**
         * startDTD is reported before any DTD content is processed, so throwing here stops the
         * parse as soon as the declaration is known.
         */
        public void startDTD(String name, String publicId, String systemId)
                throws SAXException {
            doctype = new DoctypeInfo(name, publicId, systemId);
            // DOCTYPEを取得したら解析を打ち切る
            throw new SAXException();
        }

        public void endDTD() throws SAXException {
        }

        public void startEntity(String name) throws SAXException {
        }

        public void endEntity(String name) throws SAXException {
        }

        public void startCDATA() throws SAXException {
        }

        public void endCDATA() throws SAXException {
        }

        public void comment(char[] ch, int start, int length) throws SAXException {
        }

        /**
         * Recoverable errors and warnings are dropped; fatal errors still reach
         * DefaultHandler.fatalError, which throws.
         */
        public void error(SAXParseException exception) throws SAXException {
        }

        public void skippedEntity(String name) throws SAXException {
        }

        public void warning(SAXParseException exception) throws SAXException {
        }
    }

    /**
     * Root element name and DOCTYPE ids as reported by startDTD; either id may be null.
     */
    class DoctypeInfo {
        String publicId;
        String systemId;
        String rootElement;

        public DoctypeInfo(String rootElement, String publicId, String systemId) {
            this.rootElement = rootElement;
            this.publicId = publicId;
            this.systemId = systemId;
        }
    }
}
