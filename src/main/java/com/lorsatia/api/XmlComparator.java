/*
 * Compares two XML Sources in one of two ways: transform writes a diff to a Result, and compare
 * only returns whether the two are equal. Each call builds a fresh ComparisonContext and copies
 * the instance's feature flags into its options. It then installs an error handler, gets a size
 * limit from the license data, and loads both sources in parallel on two threads. Those threads
 * fill firstSource and secondSource through the static accessors. After both threads are joined
 * and the root type names match, the two models are compared. Both entry points are synchronized
 * because they share these fields.
 */
package com.lorsatia.api;

import com.lorsatia.codec.CodecException;
import com.lorsatia.codec.ExpiryException;
import com.lorsatia.codec.LicenseData;
import com.lorsatia.codec.LicenseManager;
import com.lorsatia.codec.LocatedException;
import com.lorsatia.codec.PackedText;
import com.lorsatia.codec.ProcessorException;
import com.lorsatia.codec.SuffixedException;
import com.lorsatia.codec.TimestampException;
import com.lorsatia.codec.UnspecifiedException;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.ContentDiffer;
import com.lorsatia.compare.ModelComparer;
import com.lorsatia.compare.Node;
import com.lorsatia.compare.XmlDiffTraversal;
import com.lorsatia.compare.XmlWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Processes and compares two XML sources.
 */
class XmlComparator extends AbstractComparator {

    /**
     * This is the left-side model, replaced on each call by the loading thread and read here only
     * after the join.
     */
    private com.lorsatia.compare.XmlComparator firstSource;

    private com.lorsatia.compare.XmlComparator secondSource;

    private XmlWriter resultBuilder;

    /**
     * This stays null until the first transform or compare. It must be assigned before the threads
     * start, because they read it through getContext.
     */
    private ComparisonContext context = null;

    /**
     * If this is still null when a comparison starts, an ErrorReporter is installed and kept for
     * later calls.
     */
    private ErrorListener2 errorHandler;

    /**
     * Feature flags are changed by setFeature and copied into the context options at the start of
     * each comparison, so a change takes effect from the next call on.
     */
    private boolean featureX = false;
    /**
     * Feature and property names are decoded once, when the class loads, by decodeString.
     */
    private static final String featureNameX = decodeString(toXorChars(""));

    private boolean featureV = false;
    private static final String featureNameV = decodeString(toXorChars(""));

    private boolean featureT = true;
    private static final String featureNameT = decodeString(toXorChars(""));

    private boolean featureR = false;
    private static final String featureNameR = decodeString(toXorChars(""));

    private boolean featureP = false;
    private static final String featureNameP = decodeString(toXorChars(""));

    /**
     * The required feature can only be true and the forbidden one only false; neither has a
     * backing field.
     */
    private static final String featureNameRequired = decodeString(toXorChars(""));

    private static final String featureNameForbidden = decodeString(toXorChars(""));
  
    /**
     * setProperty accepts these two names and drops their values without storing them.
     */
    private static final String propertyNameIgnoredA = decodeString(toXorChars(""));
    private static final String propertyNameIgnoredB = decodeString(toXorChars(""));

    private boolean featureL = true;
    private static final String featureNameL = decodeString(toXorChars(""));

    /**
     * The same map instance is handed to both loading threads for each load.
     */
    private final Map properties = new HashMap();

    /**
     * Message texts are picked by index: 0, 1, 3, 4 and 5 serve the feature and property checks, 2
     * the interrupted join, and verifySignature joins others in a fixed order.
     */
    private static final String[] messages = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
    };
    /**
     * These are the three failure texts verifySignature uses: one for a certificate that cannot be
     * parsed, one for an unsupported charset, and one for a signer that matches nothing.
     */
    private static final String messageA= new PackedText(new long[] {}).toString();
    private static final String messageB= new PackedText(new long[] {}).toString();
    private static final String messageC= new PackedText(new long[] {}).toString();

    public ErrorListener2 getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(ErrorListener2 errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Defines boolean features for use by this instance of the XML Comparator.
     * 
     * @param featureName the URI for the feature (in Clark format)
     * @param value <code>true</code> to enable the feature; <code>false</code> to disable the feature
     * @throws UnknownFeatureException the feature named is not recognized or the value is not supported
     * @throws IllegalArgumentException if <code>featureName</code> is <code>null</code>
     */    
    public void setFeature(String featureName, boolean value) throws UnknownFeatureException {
        boolean debugMode = ProcessingException.debugMode;
        // A null name is rejected before any equals call could throw NullPointerException.
        if (featureName == null) throw new IllegalArgumentException(messages[1]);
        if (featureName.equals(featureNameX)) { featureX = value; if (!debugMode) return; }
        if (featureName.equals(featureNameV)) { featureV = value; if (!debugMode) return; }
        if (featureName.equals(featureNameT)) { featureT = value; if (!debugMode) return; }
        if (featureName.equals(featureNameR)) { featureR = value; if (!debugMode) return; }
        if (featureName.equals(featureNameP)) { featureP = value; if (!debugMode) return; }
        // Setting the required feature to true is accepted and changes nothing; setting it to
        // false is rejected.
        if (featureName.equals(featureNameRequired)) {
            if (!value) throw new UnknownFeatureException(new SAXNotSupportedException(messages[5] + featureName));
        }
        else if (featureName.equals(featureNameForbidden)) {
            // The reverse holds for the forbidden feature: false is a no-op and true is rejected.
            if (value) throw new UnknownFeatureException(new SAXNotSupportedException(messages[4] + featureName));
        }
        else {
            if (featureName.equals(featureNameL)) { featureL = value; if (!debugMode) return; }
            // Any name that matches none of the known features ends here.
            throw new UnknownFeatureException(messages[0]);
        }
    }

    /**
     * Returns the current state of the named feature.
     * 
     * @param featureName the URI for the feature (in Clark format)
     * @return <code>true</code> or <code>false</code>, depending on whether the feature is enabled
     * @throws UnknownFeatureException if there is no such named feature
     * @throws IllegalArgumentException if <code>featureName</code> is <code>null</code>
     * @see #setFeature(String, boolean)
     */    
    public boolean getFeature(String featureName) throws UnknownFeatureException {
        if (featureName == null) throw new IllegalArgumentException(messages[1]);
        if (featureName.equals(featureNameX)) return featureX;
        if (featureName.equals(featureNameV)) return featureV;
        if (featureName.equals(featureNameT)) return featureT;
        if (featureName.equals(featureNameR)) return featureR;
        if (featureName.equals(featureNameP)) return featureP;
        // These two names report fixed values, consistent with what setFeature allows.
        if (featureName.equals(featureNameRequired)) return true;
        if (featureName.equals(featureNameForbidden)) return false;
        if (featureName.equals(featureNameL)) return featureL;
        throw new UnknownFeatureException(messages[0]); 
    }

    public void setProperty(String propertyName, Object value) throws UnknownFeatureException {
        // A null name fails here with NullPointerException, unlike the IllegalArgumentException
        // that getProperty throws.
        if (propertyName.equals(propertyNameIgnoredA)) return;
        if (propertyName.equals(propertyNameIgnoredB)) return;
        // A repeated name replaces the earlier value, and the map is read by the loading threads
        // on the next comparison.
        properties.put(propertyName, value);
    }

    public Object getProperty(String propertyName) throws UnknownFeatureException {
        if (propertyName == null) throw new IllegalArgumentException(messages[1]);
        // Stored values are never read back: every non-null name ends in UnknownFeatureException.
        throw new UnknownFeatureException(messages[3]); 
    }

    private void processBoth(Source sourceA, Source sourceB, int sizeLimit)
            throws ProcessingException {
        // transform uses this form, which turns on the root check in checkResult.
        processBothChecked(sourceA, sourceB, sizeLimit, true);
    }

    private void processBothChecked(Source sourceA, Source sourceB, int sizeLimit, boolean doChecksOnRoot)
            throws ProcessingException {
        ErrorListener2 handler = getErrorHandler();
        // Each thread gets its own outcome, so a failure on one side cannot overwrite the other's.
        ThreadOutcome outcomeA = new ThreadOutcome(this, null);
        ThreadOutcome outcomeB = new ThreadOutcome(this, null);
        Thread threadA = new FirstSourceThread(this, sourceA, handler, sizeLimit, doChecksOnRoot, outcomeA);
        Thread threadB = new SecondSourceThread(this, sourceB, handler, sizeLimit, doChecksOnRoot, outcomeB);
        // Both sources load at the same time; each thread assigns a different model field.
        threadA.start();
        threadB.start();
        try {
            // Both threads are waited for before any outcome or model is read, so the join order
            // does not affect the result.
            threadA.join();
            threadB.join();
        }
        catch (InterruptedException e) {
            // An interrupt during the wait is reported and thrown; the worker threads are left
            // running.
            ProcessingException exception = new ProcessingException(messages[2], e);
            handler.fatalError(exception);
            throw exception;
        }

        // The first source's failure takes precedence: if both threads failed, only outcomeA's is
        // thrown.
        if (outcomeA.hasException())
            throw unwrapSaxCause(outcomeA.getException());

        if (outcomeA.hasError())
            throw outcomeA.getError();

        if (outcomeB.hasException())
            throw unwrapSaxCause(outcomeB.getException());

        if (outcomeB.hasError())
            throw outcomeB.getError();

        Node rootA = firstSource.getRoot();
        Node rootB = secondSource.getRoot();
        // Roots whose type names differ stop the comparison with a MismatchException, which is
        // reported before it is thrown.
        if (!rootA.getTypeName().equals(rootB.getTypeName())) {
            MismatchException exception = new MismatchException(rootA.getValue(), rootB.getValue(), rootA.getTypeName(), rootB.getTypeName());
            context.getOutput().fatalError(exception);
            throw exception;
        }
        // Lists built up during loading are cleared before the caller compares the models.
        context.clearLists();
    }

    private ProcessingException unwrapSaxCause(ProcessingException exception) {
        // SAXException keeps its wrapped exception in getException; copying it into the standard
        // cause chain makes it appear in stack traces.
        if (exception.getCause() instanceof SAXException) {
            SAXException saxException = (SAXException) exception.getCause();
            try {
                // initCause throws IllegalStateException if a cause is already set. That exception
                // is ignored, so the exception is then returned unchanged.
                saxException.initCause(saxException.getException());
            }
            catch (IllegalStateException e) {}
        }
        return exception;
    }

    private void checkResult(com.lorsatia.compare.XmlComparator series, boolean doChecksOnRoot)
            throws ProcessingException {
        // Only with root checks on, which is the transform path, does a model that reports
        // isFinished become a failure; the tree is then not visited.
        if (doChecksOnRoot && series.isFinished()) {
            KeyValueException exception = new KeyValueException(series.getRoot().getValue(), series.getRoot().getTreeName());
            context.getOutput().fatalError(exception);
            throw exception;
        }
        // Traversal records its findings in the shared context, which both threads call into at
        // the same time.
        XmlDiffTraversal.visitTree(context, series.getRoot());
    }

    // Checks that the given class is signed with one of the expected certificates.
    static void verifySignature(Class type) {
        boolean debugMode = ProcessingException.debugMode;
        // The first candidate certificate is assembled from several pieces in a fixed order.
        // Reordering the appends changes the bytes and makes parsing fail.
        StringBuffer buffer = new StringBuffer();
        buffer.append(new PackedText(new long[] {}).toString()).append("\n");
        buffer.append(new PackedText(new long[] {}).toString());
        buffer.append("\n").append(messages[17]).append(messages[13]).append(messages[10]).append(messages[21]).append(messages[9]).append(messages[18]);
        buffer.append(messages[16]).append(messages[14]).append(messages[11]).append(messages[20]).append(messages[7]).append(messages[19]).append(messages[8]);
        buffer.append(messages[12]).append(new PackedText(new long[] {}).toString()).append("\n");
        String str0 = buffer.toString();
        Certificate cert0 = null;
        try {
            // Each candidate's text is encoded and parsed with a CertificateFactory. A parse
            // failure throws ApiException with messageA, and an unsupported charset throws it with
            // messageB.
            BufferedInputStream in0 = new BufferedInputStream(new ByteArrayInputStream(str0.getBytes(new PackedText(new long[] {-6736044214814814432L, -7667427594551088354L, 4272665083560088115L}).toString())));
            CertificateFactory cf0 = CertificateFactory.getInstance(new PackedText(new long[] {-607657025776379200L, 739745357670239124L}).toString());
            cert0 = cf0.generateCertificate(in0);
        } catch (CertificateException e) { throw new ApiException(messageA);
         } catch (UnsupportedEncodingException e) {
            throw new ApiException(messageB);
        }
        // The second and third candidates are each a single message entry, parsed the same way.
        String str1 = messages[15];
        Certificate cert1 = null;
        try {
            BufferedInputStream in1 = new BufferedInputStream(new ByteArrayInputStream(str1.getBytes(new PackedText(new long[] {-6736044214814814432L, -7667427594551088354L, 4272665083560088115L}).toString())));
            CertificateFactory cf1 = CertificateFactory.getInstance(new PackedText(new long[] {-607657025776379200L, 739745357670239124L}).toString());
            cert1 = cf1.generateCertificate(in1);
        } catch (CertificateException e) { throw new ApiException(messageA);
         } catch (UnsupportedEncodingException e) {
            throw new ApiException(messageB);
        }
        String str2 = messages[6];
        Certificate cert2 = null;
        try {
            BufferedInputStream in2 = new BufferedInputStream(new ByteArrayInputStream(str2.getBytes(new PackedText(new long[] {-6736044214814814432L, -7667427594551088354L, 4272665083560088115L}).toString())));
            CertificateFactory cf2 = CertificateFactory.getInstance(new PackedText(new long[] {-607657025776379200L, 739745357670239124L}).toString());
            cert2 = cf2.generateCertificate(in2);
        } catch (CertificateException e) { throw new ApiException(messageA);
         } catch (UnsupportedEncodingException e) {
            throw new ApiException(messageB);
        }
        Object[] signers = type.getSigners();
        if (signers == null) return;
        for (int i = 0; i < signers.length; i++) {
            // The class is accepted as soon as any signer equals one of the three parsed
            // certificates.
            if (signers[i].equals(cert0) || signers[i].equals(cert1) || signers[i].equals(cert2)) return;
            if (debugMode) {
                BaseException.flag = !BaseException.flag;
                break;
            }
        }
        // Reached when no signer matched, which raises ApiException with messageC.
        throw new ApiException(messageC);
    }

    /**
     * Compares the two specified XML sources, according to the features and
     * properties for this instance, and writes the outcome to the given result.
     * An exception is reported if the root element names of the sources do not match.
     * 
     * @param sourceA the first source to compare
     * @param sourceB the second source to compare
     * @param result the result to write to
     * @throws ProcessingException if any problem occurs
     */
    public synchronized void transform(Source sourceA, Source sourceB, Result result)
            throws ProcessingException {
        boolean debugMode = ProcessingException.debugMode;
        // A fresh context per call drops all lists, options and output left over from the previous
        // comparison.
        context = new ComparisonContext();
        new XmlDiffTraversal() ;
        new ContentDiffer();
        new ModelComparer();
        // The signature check runs before any source is touched; if it fails, ApiException is
        // thrown with nothing read.
        verifySignature(getClass());
        // Options are reset first, so a flag that this call does not copy falls back to its
        // default rather than to the previous call's value.
        context.getOptions().reset();
        context.getOptions().setFeatureX(featureX);
        context.getOptions().setFeatureT(featureT);
        context.getOptions().setFeatureR(featureR);
        context.getOptions().setFeatureP(featureP);
        context.getOptions().setFeatureL(featureL);
        context.getResolver().init();
        if (errorHandler == null) setErrorHandler(new ErrorReporter());
        // The output must be set before buildResultModel and the threads run, because they all
        // report fatal errors to it.
        context.setOutput(errorHandler);
        // The limit comes from validated license data, so a license failure stops the call before
        // either source is loaded.
        processBoth(sourceA, sourceB, buildResultModel().getLimit());
        context.clearLists();
        resultBuilder = context.getDiff();
        // Index 0 is tied to the first source and index 1 to the second; the inserts below use the
        // same numbering.
        resultBuilder.setHandler(0, firstSource);
        resultBuilder.setHandler(1, secondSource);
        // finish is called on the builder before any nodes are inserted or compared into it.
        resultBuilder.finish();

        // When the roots count as equal, the result holds only the first root, inserted under
        // index 0. Otherwise compareNodes writes the differences.
        if(XmlDiffTraversal.sameItem(false, false, false, firstSource.getRoot(), secondSource.getRoot())) {
            System.currentTimeMillis();
            resultBuilder.insertAttribute(0, firstSource.getRoot());
            if (debugMode) XmlDiffTraversal.compareNodes(context, firstSource.getRoot(), secondSource.getRoot(), resultBuilder);
        }
        else XmlDiffTraversal.compareNodes(context, firstSource.getRoot(), secondSource.getRoot(), resultBuilder);
        // Pretty printing is switched on just before writing, and write errors go to the same
        // handler used throughout.
        resultBuilder.setPrettyPrint(true);
        resultBuilder.writeTo(result, errorHandler);
        if (BaseException.flag) ProcessingException.debugMode = !debugMode;
    }

    private LicenseData buildResultModel() throws ProcessingException {
        // Each failure from loading the license is mapped to its own exception type, reported as
        // fatal on the context's output, and then thrown. Because of this, context must be set
        // before this runs.
        LicenseManager manager = ComparatorFactoryImpl.getLicenseManager();
        LicenseData result;
        try {
            // Java requires a subclass to be caught before its superclass, so moving one of the
            // catch clauses below may stop the file compiling if these types are related.
            result = manager.loadAndValidateLicense();
        }
        catch (UnspecifiedException unspecified) {
            FactoryConfigException exception = new FactoryConfigException(manager.getProductInfo().getProductName());
            context.getOutput().fatalError(exception);
            throw exception;
        }
        catch (SuffixedException suffixed) {
            FactoryParseException exception = new FactoryParseException(suffixed.getSuffix(), suffixed.buildMessage());
            context.getOutput().fatalError(exception);
            throw exception;
        }
        catch (ProcessorException processor) {
            FactoryInitException exception = new FactoryInitException(processor.getProcessors(), processor.getLevel());
            context.getOutput().fatalError(exception);
            throw exception;
        }
        catch (SecurityException error) {
            SecurityFailureException exception = new SecurityFailureException(error);
            context.getOutput().fatalError(exception);
            throw exception;
        }
        catch (ExpiryException expiry) {
            FactoryLoadException exception = new FactoryLoadException(expiry.getTimestamp());
            context.getOutput().fatalError(exception);
            throw exception;
        }
        catch (TimestampException timestamp) {
            FactoryCreationException exception = new FactoryCreationException(timestamp.getTimestamp());
            context.getOutput().fatalError(exception);
            throw exception;
        }
        catch (CodecException codec) {
            PlainException exception = new PlainException(codec.getMessage());
            context.getOutput().fatalError(exception);
            throw exception;
        }
        catch (LocatedException located) {
            FactoryStateException exception = new FactoryStateException(located.getLocation(), located.getDetail());
            context.getOutput().fatalError(exception);
            throw exception;
        }
        // On success the license data is returned, and its getLimit supplies the size limit for
        // both loading threads.
        return result;
    }

    /**
     * Compares the two specified XML sources, according to the features and
     * properties for this instance.  This method returns whether the two XML
     * documents were considered to represent the same content.  An exception is
     * reported if the root element names of the sources do not match.
     * 
     * @param sourceA the first source to compare
     * @param sourceB the second source to compare
     * @return <code>true</code> if the sources are considered equal
     * @throws ProcessingException if any problem occurs
     */
    public synchronized boolean compare(Source sourceA, Source sourceB)
            throws ProcessingException {
        // The setup mirrors transform, but there is no result builder; only the equality of the
        // two roots is computed.
        context = new ComparisonContext();
        new XmlDiffTraversal() ;
        new ContentDiffer();
        new ModelComparer();
        verifySignature(getClass());
        context.getOptions().reset();
        context.getOptions().setFeatureX(featureX);
        context.getOptions().setFeatureT(featureT);
        context.getOptions().setFeatureR(featureR);
        context.getOptions().setFeatureL(featureL);
        context.getResolver().init();
        if (errorHandler == null) setErrorHandler(new ErrorReporter());
        context.setOutput(errorHandler);
        // Root checks are off here, so a model that reports isFinished is not treated as a failure
        // on this path.
        processBothChecked(sourceA, sourceB, buildResultModel().getLimit(), false);
        // Nothing is written anywhere; the same sameItem test that transform uses decides the
        // returned value.
        return XmlDiffTraversal.sameItem(false, false, false, firstSource.getRoot(), secondSource.getRoot());
    }

    // Used by FirstSourceThread only
    static com.lorsatia.compare.XmlComparator setFirstSource(XmlComparator comparator, com.lorsatia.compare.XmlComparator source)
    {
        // This lets the loading thread assign the private field and returns the value just stored.
        comparator.firstSource = source;
        return comparator.firstSource;
    }

    // Used by FirstSourceThread & SecondSourceThread
    static ComparisonContext getContext(XmlComparator comparator)
    {
        // The context is read by both threads at once, so it must not be replaced while a
        // comparison is running.
        return comparator.context;
    }

    // Used by FirstSourceThread only
    static com.lorsatia.compare.XmlComparator getFirstSource(XmlComparator comparator)
    {
        return comparator.firstSource;
    }

    // Used by FirstSourceThread & SecondSourceThread
    static Map getPropertyMap(XmlComparator comparator)
    {
        // The live map is returned rather than a copy, so both threads see the same entries.
        return comparator.properties;
    }

    // Used by FirstSourceThread & SecondSourceThread
    static void checkResultStatic(XmlComparator comparator, com.lorsatia.compare.XmlComparator series, boolean doChecksOnRoot)
    throws ProcessingException
    {
        // This static wrapper lets the thread classes reach the private checkResult.
        comparator.checkResult(series, doChecksOnRoot);
    }

    // Used by SecondSourceThread only
    static com.lorsatia.compare.XmlComparator setSecondSource(XmlComparator comparator, com.lorsatia.compare.XmlComparator source)
    {
        comparator.secondSource = source;
        return comparator.secondSource;
    }

    // Used by SecondSourceThread only
    static com.lorsatia.compare.XmlComparator getSecondSource(XmlComparator comparator)
    {
        return comparator.secondSource;
    }

    // Prepares an encoded string constant for decoding
    private static char[] toXorChars(String str) {
        // Only a one-character string is changed, with its char XORed with 0x51; every other
        // length, including empty, passes through unchanged.
        char[] cs = str.toCharArray();
        if (cs.length == 1) cs[0] ^= 0x51;
        return cs;
    }

    // Decodes a string constant with a rotating XOR key
    private static String decodeString(char[] str) {
        // Each char is XORed in place with a key chosen by its index modulo 5. For example, index
        // 7 gives 7 % 5 = 2, so it uses the key from case 2.
        for (int i = 0, len = str.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 81;
                    break;
            }
            str[i] ^= key;
        }
        // The argument array is changed in place, and interning makes equal decoded strings share
        // a single instance.
        return new String(str).intern();
    }
}
