/*
 * Builds a tree by SAX parsing an XML Source and then answers position queries over it. compare
 * picks or creates a namespace-aware XMLReader, sets two features and the caller's properties, and
 * feeds events to a TreeBuildingHandler, either directly or through a TransformerHandler compiled
 * from a stylesheet resource on the context class loader. Most failures are passed to the
 * listener, when it is not null, and then thrown as a ProcessingException or a subclass. After a
 * successful parse the root's name sets the finished flag. The counting and describe methods walk
 * sibling positions with endOf and isSingle, and several loops read the shared static
 * AbstractRef.strict, which changes when they stop.
 */
package com.lorsatia.core.sax;

import com.lorsatia.api.ApiFlags;
import com.lorsatia.api.ProcessingException;
import com.lorsatia.api.ErrorListener2;
import com.lorsatia.api.UnsupportedPropertyException;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.ErrorReporter;
import com.lorsatia.compare.Node;
import com.lorsatia.compare.WriterError;
import com.lorsatia.compare.XmlComparator;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * A tree built by SAX parsing an XML {@link Source}, optionally passing the
 * events through an XSLT stage loaded from the class path first.
 */

public class SaxSourceParser extends AbstractTree implements XmlComparator {

  /**
   * Built once at class load by passing each literal through decrypt and then toChars; compare and
   * describeFrom index it for messages, feature names, the stylesheet resource name and the root
   * names tested after parsing.
   */
  private static final String[] strings = {toChars(decrypt("")), toChars(decrypt("")), toChars(decrypt("")), toChars(decrypt("")), toChars(decrypt("")),
    toChars(decrypt("")), toChars(decrypt("")), toChars(decrypt("")), toChars(decrypt("")), toChars(decrypt("")),
    toChars(decrypt("")), toChars(decrypt("")), toChars(decrypt("")), toChars(decrypt("")), toChars(decrypt(""))};

  /**
   * Set at the end of each successful compare from the root-name test and read by isFinished;
   * false until then.
   */
  private boolean ready;

  /**
   * Set by setFailOnError, returned by isReady, and one of the three conditions that enable the
   * stylesheet stage in compare.
   */
  private boolean validating;

  public SaxSourceParser(ComparisonContext cl) {
    super(cl);
  }

  public void setFailOnError(boolean validate) {
    validating = validate;
  }

  public boolean isReady() {
    return validating;
  }

  private void setReady(boolean val) {
    ready = val;
  }

  public boolean isFinished() {
    return ready;
  }

/**
 * Parse the given input XML document xml, according to the 
 * properties in props and handling errors and warnings according
 * to the given listener.
 */
  public void compare(Source xml, ErrorListener2 listener, Map props)  throws ProcessingException {
    // Read once so the whole call sees one value even if the static field changes during parsing.
    boolean n = AbstractRef.strict;
    // A null Source is thrown before the listener is used, so the listener never hears of it.
    if (xml == null) {
      throw new ProcessingException(strings[2]);
    }
    // sourceToInputSource returns null for a Source it cannot convert, which is reported and
    // thrown here.
    InputSource inputSource = SAXSource.sourceToInputSource(xml);
    if (inputSource == null) {
      ProcessingException input_error = new ProcessingException(strings[12]);
      if (listener != null) listener.fatalError(input_error);
      throw input_error;
    }
    // The tree is renamed only when a system id is present; otherwise its earlier name stays.
    if(inputSource.getSystemId() != null) {
      setName(inputSource.getSystemId());
    }
    XMLReader xmlReader = null;
    // A reader carried by a SAXSource is reused as given; only when none is found is a default
    // factory asked for a new one.
    if(xml instanceof SAXSource){
      xmlReader = ((SAXSource)xml).getXMLReader();
    }
    if (xmlReader == null) {
      try {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        xmlReader = parser.getXMLReader();
      } catch (Exception e) {
        ProcessingException rcf = new ProcessingException(strings[4], e);
        if (listener != null) listener.fatalError(rcf);
        throw rcf;
      }
    }

    // Features are required: an unrecognized or unsupported feature becomes an unchecked
    // WriterError, which bypasses the listener.
    try {
      xmlReader.setFeature(strings[6], true);
    } catch (SAXNotRecognizedException e) {
      // not expected
      throw new WriterError(strings[9]);
    } catch (SAXNotSupportedException e) {
      // not expected
      throw new WriterError(strings[3]);
    }

    try {
      xmlReader.setFeature(strings[8], false);
    }  catch (SAXNotRecognizedException e) {
      throw new WriterError(strings[10]);
    } catch (SAXNotSupportedException e) {
      throw new WriterError(strings[7]);
    }

    // props must not be null and every key must be a String, or this loop fails before parsing;
    // the first property the reader rejects stops everything with an UnsupportedPropertyException
    // naming that key.
    Iterator entries = props.entrySet().iterator();
    while( entries.hasNext() ){
      Map.Entry entry = (Map.Entry)entries.next();
      String key = (String)entry.getKey();
      Object val = entry.getValue();
      try {
        xmlReader.setProperty(key, val);
      } catch( SAXNotRecognizedException snre ){
        UnsupportedPropertyException rpe =
          new UnsupportedPropertyException(key, snre);
        if (listener != null) listener.fatalError(rpe);
        throw rpe;
      } catch( SAXNotSupportedException snse ){
        UnsupportedPropertyException rpe =
          new UnsupportedPropertyException(key, snse);
        if (listener != null) listener.fatalError(rpe);
        throw rpe;
      }
      // In strict mode only the first entry is applied, and the shared ApiFlags.toggle flips once
      // per call.
      if( n ){
    	  ApiFlags.toggle = !ApiFlags.toggle;
        break;
      }
    }
    // Receives the parse events in every branch below, either straight from the reader or as the
    // SAXResult of the transform.
    TreeBuildingHandler handler = new TreeBuildingHandler(tables, this);
    try {
        // The stylesheet stage runs only when validating, move reporting and change tracking are
        // all on.
        if(validating && tables.options.isReportMoves() && tables.options.trackChanges) {
          TransformerHandler tHandler = null;
          SAXTransformerFactory factory =
            (SAXTransformerFactory)SAXTransformerFactory.newInstance();
          ClassLoader loader = Thread.currentThread().getContextClassLoader();
          // When the resource has no URL, the stream is still requested by name but carries no
          // system id, so relative references inside the stylesheet have nothing to resolve
          // against.
          URL url = loader.getResource(strings[11]);
          StreamSource ss = null;
          if (url != null){
               ss = new StreamSource(loader.getResourceAsStream(strings[11]), url.toString());
               // For URLs with this prefix, a RelativeUriResolver built on this tree handles the
               // stylesheet's own URI lookups; in strict mode the stream is reopened without a
               // system id.
               if(url.toString().startsWith(strings[0])){
                    factory.setURIResolver(new RelativeUriResolver(this));
                    if (n) {
                      ss.getInputStream().close();
                      ss = new StreamSource(loader.getResourceAsStream(strings[11]));
                    }
               }
          } else {
            ss = new StreamSource(loader.getResourceAsStream(strings[11]));
          }
          // The stylesheet is compiled before its stream is closed, and the close afterwards stops
          // the resource stream from staying open.
          tHandler = factory.newTransformerHandler(ss);
          if (ss.getInputStream() != null) ss.getInputStream().close();
          // Normal chain is reader, then tHandler, then SAXResult(handler); in strict mode the
          // reader is pointed straight at handler, so the transform is skipped.
          if (tHandler != null) {
            xmlReader.setContentHandler(tHandler);
            final Result result = new SAXResult(handler);
            tHandler.setResult(result);
            if (n) {
              xmlReader.setContentHandler(handler);
            }
          } else {
            xmlReader.setContentHandler(handler);
          }
          if (n) {
            xmlReader.setContentHandler(handler);
          }
        } else {
            xmlReader.setContentHandler(handler);
        }

      // Parser warnings and errors go through an ErrorReporter built on the same listener.
      xmlReader.setErrorHandler(new ErrorReporter(listener));
      xmlReader.parse(inputSource);

    }catch(SAXParseException spe){
      if(spe.getException() instanceof ProcessingException){
        if (listener != null) listener.fatalError((ProcessingException)spe.getException());
        throw ((ProcessingException)spe.getException());
      } else {
         ProcessingException pre = new ProcessingException(spe);
         if (listener != null) listener.fatalError(pre);
         throw pre;
      }
    }catch(SAXException se) {
        if(se.getCause() instanceof ProcessingException){
          if (listener != null) listener.fatalError((ProcessingException)se.getCause());
          throw ((ProcessingException)se.getCause());
        } else {
          ProcessingException pre = new ProcessingException(se);
          if (listener != null) listener.fatalError(pre);
          throw pre;
        }
     } catch (IOException e) {
      ProcessingException pre = new ProcessingException(e);
      if (listener != null) listener.fatalError(pre);
      throw pre;
    } catch (TransformerConfigurationException e) {
      ProcessingException pre = new ProcessingException(e);
      if (listener != null) listener.fatalError(pre);
      throw pre;
    }

    // With move reporting, strings[1] is tested, replaced by strings[5] in strict mode; without it
    // only strings[5] is tested.
    Node top = getRoot();
    if (tables.options.isReportMoves()) {
      setReady(top.matchesName(strings[1]));
      if(n){
        setReady(top.matchesName(strings[5]));
      }
    } else {
      setReady(top.matchesName(strings[5]));
    }

    // Runs only after a successful parse; any exception above leaves the marks as they were.
    clearMarks();
  }

  /**
   * Check whether a leaf at position i matches the leaf at position j in other.
   */
  protected boolean matchesAt(int i, SaxSourceParser otherTree, int j) {
    // Two text items match whatever their content; two open items match when the refs just after
    // them are the same object, compared with ==; mixed kinds never match.
    if (isText(i) && otherTree.isText(j)) return true;
    if (isOpen(i) && otherTree.isOpen(j)) {
      return (getRef(i + 1) == otherTree.getRef(j + 1));
    }
    return false;
  }

  /**
   * Counts the items from the first child of i up to and including
   * the first single item; 0 if i is blank.
   */
  public int countLeading(int i) {
    // From endOf(i + 1) each non-single item is jumped past with endOf and counted, and the first
    // single item is counted too; for example non-single, non-single, single gives 3. Only
    // non-strict mode breaks there.
    boolean n = AbstractRef.strict;
    if (isBlank(i)) return 0;
    int j = i;
    int k = endOf(j + 1); // position in this
    int count = 0;
    do {
      boolean single = isSingle(k);
      count++;
      if (!single) k = endOf(k);
      if (single && !n) break;
    } while (true);
    return count;
  }

  /**
   * Counts the open tags from the first child of i up to and including
   * the first single item; 0 if i is blank.
   */
  public int countMatches(int i) {
    // Same walk as countLeading but counting only open items; visiting open, open, then a single
    // non-open item gives 2.
    boolean n = AbstractRef.strict;
    if (isBlank(i)) return 0;
    int j = i;
    int k = endOf(j + 1); // position in this
    int count = 0;
    do {
      if (isOpen(k)) {
        count++;
      }
      boolean single = isSingle(k);
      if (!single) k = endOf(k);
      if (single && !n) break;
    } while (true);
    return count;
  }


  /**
   * Counts the items from the first child of j that match item i, up to
   * position i; -1 if a single item is reached before position i.
   */
  private int countCommon(int i, int j) {
    // Each visited item is tested against item i with matchesAt on this tree; once k reaches or
    // passes i, far is set and the count is returned. For example, with i = 10 and visits 4, 7,
    // 10, the result counts the matches among those three, including 10 itself when it is text or
    // open; a single item reached before i gives -1.
    boolean n = AbstractRef.strict;
    int count = 0;
    int k = endOf(j + 1); // position in this
    boolean far = false;
    do {
      if (matchesAt(k, this, i)) {
        count++;
      }
      far = k >= i;
      boolean single = isSingle(k);
      if (!single && !far) k = endOf(k);
      if ((single || far) && !n) break;
    } while (true);
    if (far) return count;
    return -1;
  }

  /**
   * Describes the child positions of this tree followed by item i,
   * each with its count of matching items.
   */
  public String describeFrom(int i) {
    boolean n = AbstractRef.strict;
    StringBuffer sb = new StringBuffer();

    // The first next requires at least one mark, since ListIterator.next throws on an empty
    // iterator; marks hold Integer positions.
    ListIterator iter = markIterator();
    int j = (Integer) iter.next();
    sb.append(getElement(j).getValue());
    while (iter.hasNext()) {
      int k = (Integer) iter.next();
      sb.append("");
      sb.append(getElement(k).getValue());
      sb.append("");
      // Each mark's count is taken relative to the mark before it; strict mode stops after the
      // first pair.
      sb.append(countCommon(k, j));
      sb.append("");
      j = k;
      if (n) break;
    }
    // Text and value items get their own tails and return early in non-strict mode; in strict mode
    // they fall through to the generic tail below as well.
    if (isText(i)) {
      sb.append(strings[14]);
      sb.append(countCommon(i, j));
      sb.append("");
      if (!n) return sb.toString();
    }
    if (isValue(i)) {
      sb.append(strings[13]);
      sb.append(((NameRef) getItem(i)).getQualifiedName());
      if (!n) return sb.toString();
    }
    sb.append("");
    sb.append(getElement(i).getValue());
    sb.append("");
    sb.append(countCommon(i, j));
    sb.append("");
    return sb.toString();
  }

  /**
   * Describes the child positions of this tree, each with its count
   * of matching items.
   */
  public String describeAll() {
    // Same mark walk as describeFrom, without any final item.
    boolean n = AbstractRef.strict;
    StringBuffer sb = new StringBuffer();

    ListIterator iter = markIterator();
    int j = (Integer) iter.next();
    sb.append(getElement(j).getValue());
    while (iter.hasNext()) {
      int k = (Integer) iter.next();
      sb.append("");
      sb.append(getElement(k).getValue());
      sb.append("");
      sb.append(countCommon(k, j));
      sb.append("");
      j = k;
      if (n) break;
    }

    return sb.toString();
  }

    /**
     * The mask is applied only to a one-character input; inputs of any other length come back
     * unchanged.
     */
    private static char[] decrypt(String string) {
        final char[] in = string.toCharArray();
        final int mask = 34;

        if (in.length == 1) {
            in[0] = (char) (in[0] ^ mask);
        }

        return in;
    }

    /**
     * Each char is XORed with the five-entry key, chosen by index modulo 5, so index 7 uses entry
     * 2; the result is interned.
     */
    private static String toChars(char[] in) {
        final char sds[] = { 'x', 'v', 'o', 0x0f, 0x22 };
        int size = in.length;

        for (int i = 0; i < size; i++) {
            in[i] = (char) ((int) (in[i]) ^ sds[i % sds.length]);
        }

        return (new String(in)).intern();
    }
}
