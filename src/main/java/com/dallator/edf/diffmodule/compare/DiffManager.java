/*
 * Compares two XML documents and manages the diff markup in the editor kit's current document. The
 * diff overloads first turn their inputs into strings. They then run DiffEngine, and a filter
 * chain reparses, adjusts and reserializes the engine output. When the loaded document's root
 * declares the rodiff namespace, every diff element is registered in member, leader and group
 * maps: these are ins and del elements, or elements carrying diff attributes. DOM mutation events
 * keep those maps current, and callers use them to navigate diffs and to accept or reject them
 * through editor operations grouped into one undo edit. setDocument, which the kit's "document"
 * property change triggers, must load a diff document before navigation or resolution does
 * anything.
 */
package com.dallator.edf.diffmodule.compare;

import com.dallator.diff.DiffEngine;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.diffmodule.compare.filter.AppletDiffPreprocessingFilter;
import com.dallator.edf.diffmodule.compare.filter.DiffIndexValidationPreProcessingFilter;
import com.dallator.edf.diffmodule.compare.filter.DiffPreprocessingFilter;
import com.dallator.edf.diffmodule.compare.filter.TableDiffPreprocessingFilter;
import com.dallator.edf.diffmodule.compare.util.LinkedIdentityMap;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.RangeExtraction;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeExtractor;
import com.dallator.util.dom.TreeWalker;
import com.dallator.util.text.XMLSource;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;
import com.dallator.xml.xhtml.resources.ResourceAnchor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.ranges.Range;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DiffManager {

	/**
	 * Source of the caret, the document and the undo manager; every accept, reject and cleanup
	 * operation is built against it.
	 */
	private XMLEditorKit                    editorKit;
    /**
     * A single engine is reused by every diff call, so settings made through
     * setIgnoreContentFilter and setCharacterCompare stay in effect for later comparisons.
     */
    private DiffEngine                      diffEngine = new DiffEngine();

    /** List<DiffPreprocessingFilter> */
    private List                        postProcessingFilter;

    /**
     * Document element of the loaded diff document, or null when none is loaded; isDiffDocument()
     * and all navigation key off it.
     */
    private Element                         root;
    /**
     * Maps each registered diff element to its DiffType. The weak keys let elements that are no
     * longer referenced elsewhere drop out without explicit removal.
     */
    private final Map                       diffMemberNodes = new WeakHashMap();
    /**
     * Leaders registered since the last sort, in registration order; getSortedNodes merges them
     * into diffLeaderNodes and then sets this back to null.
     */
    private Map                             newLeaderNodes;
    /**
     * Leader elements kept in document order once getSortedNodes has merged them; its key set is
     * the collection getCollDiff hands out.
     */
    private final LinkedIdentityMap         diffLeaderNodes = new LinkedIdentityMap();
    private Collection                      diffCollWrapper;
    private List                            diffListWrapper;
    /**
     * Maps group indexes to weakly held DiffTypes or DiffGroups, so elements that share a group
     * are resolved together.
     */
    private final GroupList                 groupLeaderList = new GroupList();
    /**
     * getCollDiff rebuilds its cached view whenever this stamp differs from diffListTimeStamp,
     * which every add and remove increments.
     */
    private long                            diffListWrapperTimeStamp;
    private long                            diffListTimeStamp;
    /**
     * Highest diff or group index seen so far; elements without their own index get the next
     * number after it.
     */
    private long                            latestDiffIndex;
    /**
     * Removals are deferred here while maps are being iterated, then drained by
     * removeDiffNodeLater(null) to avoid concurrent modification.
     */
    private Stack                           removeDiffNodeLaterList = new Stack();
    /**
     * Non-null only while a diff document with at least one registered diff element is loaded;
     * resolveDiff does nothing without it.
     */
    private NodeListener                    nodeListener;
    private CaretBasedCache                 caretBasedCache = new CaretBasedCache();
    /**
     * One-element array passed by reference to the last filter, so a later setBaseDiffIndex still
     * reaches a filter that was already built.
     */
    private final int[]                     bestCompareIndex = new int[1];
    private boolean  bodyOnly;




    /**
     * Constructs a new DiffManager.
     */
    DiffManager(XMLEditorKit e) {
    	editorKit = e;
        diffEngine.setConfig("DEBUG", Boolean.TRUE);
        // Every change of the kit's "document" property reloads the diff state through
        // setDocument.
        editorKit.addPropertyChangeListener("document", new DocumentListener());
	}

    final Caret getCaret(){
    	return editorKit.getCaret();
    }
    final UndoableEditManager getUndoableEditManager() {
    	return editorKit.getUndoableEditManager();
    }

    /**
     * Calculates differences between two XML documents.
     *
     * @param oldContent The old XML document
     * @param newContent The new XML document
     * @return The differences written as XML
     */
    public String diff(String oldContent, String newContent) {
    	// Pipeline: replaceBodyWrapper, then the engine, then the filters. oldContent is reused to
    	// hold the engine output. A null from any step or an exception in the filters makes the
    	// whole call return null.
    	String diffRef;
    	String result = null;
    	if (null != (diffRef = replaceBodyWrapper(oldContent, newContent))) {
	    	if (null != (oldContent = doDiffOnDiffEngine(diffRef, newContent))) {
	    		try {
	    			result = postProcessingDiffEngine(oldContent);
	    		} catch(Exception x) {
	    			x.printStackTrace();
	    		}
	    	}
    	}
        return result;
    }

    public String diff(Range[] oldSelection, Range[] newSelection) {
    	// Each side becomes a serialized copy of its ranges' contents, so the live documents are
    	// not touched by the comparison.
    	return diff(wrap(oldSelection), wrap(newSelection));
    }

    public String diff(Range rangeA, Range rangeB) {
    	return diff(new Range[]{rangeA}, new Range[]{rangeB});
    }

    public String diff(Document oldContent, Document newContent) {
    	return diff(wrap(oldContent), wrap(newContent));
    }

    public String diff(Node oldNode, Node newNode) {
    	// Each node is wrapped in a one-node BoundaryContainer range and compared through the
    	// range overload.
    	return diff(new Range[]{new BoundaryContainer(oldNode)}, new Range[]{new BoundaryContainer(newNode)});
    }

    public String diffText(String oldContent, String newContent) {
    	// Plain fragments are wrapped into a minimal HTML page so that both sides reach the engine
    	// as complete documents.
    	return diff(wrap(oldContent), wrap(newContent));
    }

    /** serializes a copy of the contents of the ranges */
    private String wrap(Range[] range) {
    	return new XMLSerializer().serialize(new RangeExtractor().cloneContents(range));
    }

    /** serializes the document */
    private String wrap(Document doc) {
    	return new XMLSerializer().serialize(doc);
    }

    private String wrap(String text) {
    	// For example, "a<b>x</b>" becomes <html><head><title>no
    	// title</title></head><body>a<b>x</b></body></html>.
    	return new StringBuffer("<html><head><title>no title</title></head><body>")
			.append(text)
			.append("</body></html>")
			.toString();
    }

    public void setBaseDiffIndex(int diffIndexBase) {
       // Negative bases are clamped, so -5 is stored as 0. The value goes into the shared array
       // slot that the last filter reads.
       bestCompareIndex[0] = Math.max(0, diffIndexBase);
    }

    private String doDiffOnDiffEngine(String oldContent, String newContent) {
        String result = null;
        try {
           // Engine failures are printed and turned into a null result, which diff() passes on as
           // null.
           result = diffEngine.diff(oldContent, newContent);
        } catch(Exception x) {
            x.printStackTrace();
        }
        return result;
    }

   /**
     * Apply all post processing filters on the diff result of the DiffEngine.
     *
     * @param content The diff result of the DiffEngine
     * @return The differences in a processible form
     */
    private String postProcessingDiffEngine(String content) throws Exception {
       // The filter list is built on first use and then kept for every later call, together with
       // any state the filters hold.
       if (postProcessingFilter == null) {
         // init filter
          postProcessingFilter = new ArrayList();
          initPostProcessingFilter();
       }
       return runDiffPreprocessingFilter(content);
    }

    private void initPostProcessingFilter() {
       // The filters run in this order on one parsed DOM, so each one sees the changes of the
       // filters before it. The last one gets a fresh list and the shared bestCompareIndex array.
       postProcessingFilter.add(new DiffIndexValidationPreProcessingFilter(1));
       postProcessingFilter.add(new TableDiffPreprocessingFilter());
       postProcessingFilter.add(new AppletDiffPreprocessingFilter(null));
       postProcessingFilter.add(new DiffIndexValidationPreProcessingFilter(new ArrayList(), bestCompareIndex, 2L));
    }

    private String runDiffPreprocessingFilter(String content) throws Exception {
       // With no filter list, the engine output is returned unchanged.
       if (postProcessingFilter == null)
          return content;

       XMLSource source = new XMLSource();
       source.setDocument(content);

       // don't load external DTDs
       XMLProcessor proc = new XMLProcessor();
       proc.setDocumentType(1);
       HashMap features = new HashMap();
       // The parser feature that loads external DTDs is switched off, so parsing the engine output
       // does not fetch DTD files.
       features.put("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
       proc.setFeatures(features);

       Document doc = proc.process(source).getDocument();

       Iterator filterIt = postProcessingFilter.iterator();
       while (filterIt.hasNext()) {
          DiffPreprocessingFilter currentFilter = (DiffPreprocessingFilter)filterIt.next();
          // Each filter changes the same Document in place and also receives the unparsed engine
          // output.
          currentFilter.process(doc, content);
       }

       StringWriter writer = new StringWriter();
       StreamResult sr = new StreamResult(writer);

       TransformerFactory tf = TransformerFactory.newInstance();
       // The result is written as XML without a declaration and with US-ASCII as the output
       // encoding.
       Transformer transformer = tf.newTransformer();
       transformer.setOutputProperty(OutputKeys.METHOD, "xml");
       transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
       transformer.setOutputProperty(OutputKeys.ENCODING, "us-ascii");

       // The transform starts at the document element, so the doctype survives only through the
       // system and public ids copied into the output properties; empty ids are skipped.
       DocumentType dType = doc.getDoctype();
       if (null != dType) {
          String systemId = dType.getSystemId();
          if (systemId != null && systemId.length() > 0) {
             transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
          }
          String publicId = dType.getPublicId();
          if (publicId != null && publicId.length() > 0) {
             transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicId);
          }
          dType.getParentNode().removeChild(dType);
       }
       transformer.transform(new DOMSource(doc.getDocumentElement()), sr);

       return writer.toString();
    }

	/** allows to detect out-of-sync situations */
	public boolean isModifiedList() {
		// Stays false when no diff document is loaded. Otherwise it is true when no listener
		// exists, when removals or attribute changes are pending (checked without flushing them),
		// or when the cached list is stale.
		boolean result = false;
		if (null != getDocumentRoot()) {
			result = null == nodeListener
				|| nodeListener.isModifiedNodes(false)
				|| (diffListWrapperTimeStamp != diffListTimeStamp);
		}
		return result;
	}

    public List getListDiff() {
		// getCollDiff runs first because it may reset diffListWrapper when the timestamps differ;
		// a fresh copy is then made. An empty or missing collection yields null.
		Collection m = getCollDiff();
		if (null == m || m.isEmpty()) {
    		diffListWrapper = null;
    	} else if (null == diffListWrapper) {
    		diffListWrapper = new ArrayList(m);
    	}
    	return diffListWrapper;
	}

	private Collection getCollDiff() {
		if (!isDiffDocument()) {
			return null;
		}

		// getSortedNodes flushes pending DOM changes and merges new leaders, which can bump
		// diffListTimeStamp. The unmodifiable view is rebuilt only once per stamp change, and it
		// is null when no leaders exist.
		Map m = getSortedNodes(false);
    	if (diffListWrapperTimeStamp != diffListTimeStamp) {
    		diffListWrapper = null;
    		diffCollWrapper = 0 >= m.size() ? null : Collections.unmodifiableSet(diffLeaderNodes.keySet());
    		diffListWrapperTimeStamp = diffListTimeStamp;
    	}
    	return diffCollWrapper;
	}

    /**
     * Listens on the diff root in the capture phase. Removed elements are gathered and processed
     * only on a flush, attribute changes are kept back one element at a time, and insertions are
     * registered at once.
     */
    private static class NodeListener  implements EventListener {
		private static final boolean bUseCapture = true;

    	private final DiffManager	diffManager;
    	private final EventTarget 	eventTarget;
		private final LinkedHashSet removedNodes = new LinkedHashSet();
		private Element				modifiedAttrs;
		private int 				eventCount;

    	private NodeListener(DiffManager diffManager, EventTarget target) {
    		this.diffManager = diffManager;
    		eventTarget = target;
    	}

    	/**
    	 * Registers for node insertion, node removal and attribute modification; clear() must
    	 * remove the same three types with the same capture flag.
    	 */
    	static NodeListener createInstance(DiffManager diffManager, EventTarget target) {
    		NodeListener result = new NodeListener(diffManager, target);
    		target.addEventListener("DOMNodeInserted", result, bUseCapture);
    		target.addEventListener("DOMNodeRemoved", result, bUseCapture);
    		target.addEventListener("DOMAttrModified", result, bUseCapture);
    		return result;
    	}

    	NodeListener clear() {
    		eventTarget.removeEventListener("DOMNodeInserted", this, bUseCapture);
    		eventTarget.removeEventListener("DOMNodeRemoved", this, bUseCapture);
    		eventTarget.removeEventListener("DOMAttrModified", this, bUseCapture);
    		// Returning null lets callers write "listener = listener.clear()" to drop their
    		// reference in one step.
    		return null; // return NULL to reset the referencing variable
    	}

    	public void handleEvent(Event event) {
    		// Only events whose target is an Element are counted. CaretBasedCache compares this
    		// count to tell whether the DOM changed since it last cached something.
    		if (!diffManager.isDiffDocument()) {
    			return;
    		}
			EventTarget target = event.getTarget();
			if (target instanceof Element) {
    			++eventCount;
				Element element = (Element)target;
	    		String s = event.getType();
				if ("DOMAttrModified" == s) {
					handleAttribute(element);
				} else if ("DOMNodeInserted" == s) {
					handleInsert(element);
				} else if ((("DOMNodeRemoved").equals(s))) {
					// The removed element and the diff nodes below it are only remembered. They
					// are unregistered on the next flush unless a later insertion of the same
					// elements takes them out of the set again.
					removedNodes.add(element);
					DiffHelper.collectsDiffNodes(element, removedNodes, DiffHelper.ElementTester.sharedInstance);
				} else if ((("DOMAttrModified").equals(s))) {
					handleAttribute(element);
				} else if ((("DOMNodeInserted").equals(s))) {
					handleInsert(element);
				}
			}
    	}

    	private void handleAttribute(Element modified) {
			// Only the last element with attribute changes stays pending. For changes on A, A and
			// then B, A is reprocessed once when B arrives, and B waits for the next flush.
			if (null == modifiedAttrs) {
				modifiedAttrs = modified;
			} else if (modifiedAttrs != modified) {
    			diffManager.processNewNode(modifiedAttrs);
				modifiedAttrs = modified;
			}
    	}

    	/**
    	 * Diff nodes inside the inserted element are collected first so they can be removed from
    	 * the pending removals; an element removed and inserted again, as in a move, then stays
    	 * registered.
    	 */
    	private void handleInsert(Element element) {
    		ArrayList nodes = new ArrayList();
    		DiffHelper.collectsDiffNodes(element, nodes, DiffHelper.ElementTester.sharedInstance);
    		if (!removedNodes.isEmpty()) {
				// Remove recently inserted from the removal list again
				removedNodes.remove(modifiedAttrs);
				int idx = nodes.size();
				while (0 < idx--) {
					removedNodes.remove(nodes.get(idx));
				}
 				if (null != modifiedAttrs) {
					removedNodes.remove(modifiedAttrs);
 				}
			}
			// Any pending attribute element is processed before the insertion, so an earlier
			// change is not left waiting.
			handleAttribute(null);

			diffManager.processNewNode(element);
			if (!nodes.isEmpty()) {
				// the inserted content may contain further diff nodes
				Iterator it = nodes.iterator();
				while(it.hasNext()){
					diffManager.processNewNode((Element)it.next());
				}
			}
    	}

		boolean isModifiedNodes(boolean isFlush) {
			// With isFlush false this only reports pending work. With true it reprocesses every
			// removed element, which unregisters those no longer under the root, and processes the
			// pending attribute element. It returns whether an attribute change had been pending.
			boolean result = null != modifiedAttrs;
			boolean isRemoval = !removedNodes.isEmpty();
			if (isFlush) {
				if (isRemoval) {
					Iterator it = removedNodes.iterator();
					while(it.hasNext()){
						diffManager.processNewNode((Element)it.next());
					}
					removedNodes.clear();
				}
				handleAttribute(null);
			} else if (!result) {
				result = isRemoval;
			}
			return result;
		}

        int getEventCount() {
       		return eventCount;
       	}
    }

    /**
     * Caches diff lookups for one caret state, which is either a dot or a set of selection ranges,
     * together with the listener's event count. While both match at validate(), the last selected
     * diff and the contained diff nodes stay valid; any difference flushes them.
     */
    private class CaretBasedCache {

    	private Node nextDiff;
    	private Node lastDiff;
    	boolean missingDot;
    	private BoundaryPoint caretDot = new BoundaryPoint();
    	private ArrayList containerOffset = new ArrayList();
    	private ArrayList containerEnd = new ArrayList();
    	private ArrayList containerStart = new ArrayList();
    	private ArrayList containedDiffNodes = new ArrayList();
    	/**
    	 * -1 means the last search found nothing, 0 means at most the first hit was stored, and 1
    	 * means every contained diff was collected.
    	 */
    	private int containedDiffNodeCount;
    	/**
    	 * Starts at -1 so the first validate never matches, because event counts start at 0.
    	 */
    	private int oldEvent = -1;

		CaretBasedCache validate(Caret caret) {
			BoundaryContainer[] range;
			BoundaryPoint newDot;
    		boolean nonModified;
			// no listener is attached to a document without diffs, so no DOM event is counted
			int eventCount = null == nodeListener ? 0 : nodeListener.getEventCount();
			if (null == caret) {
				flushCache(eventCount);
			} else if (null != (range = caret.getSelectionList()) && (0 != range.length)) {
				// compare with old SELECTION
				nonModified = !missingDot && (oldEvent == eventCount) && null == caretDot.getContainer() && (containerOffset.size() == range.length);
				BoundaryContainer aRange;
				int[] tuple;
				int idx = nonModified ? range.length : 0;
				while (0 < idx--) {
					if ((aRange = range[idx]).getEndContainer() != containerEnd.get(idx)
						|| aRange.getStartContainer() != containerStart.get(idx)
						|| (null == (tuple = (int[])containerOffset.get(idx)))
						|| aRange.getStartOffset() != tuple[0]
						|| aRange.getEndOffset() != tuple[1]) {
							nonModified = false;
							break;
					}
				}
				// After the flush the current ranges are recorded, and their offsets are stored as
				// two-element start and end arrays.
				if (!nonModified){
					flushCache(eventCount);
					for (int i = 0; i < range.length; i++) {
						aRange = range[i];
						containerEnd.add(aRange.getEndContainer());
						containerStart.add(aRange.getStartContainer());
						containerOffset.add(tuple = new int[2]);
						tuple[0] = aRange.getStartOffset();
						tuple[1] = aRange.getEndOffset();
					}
				}
			} else {
				// compare with old DOT
				boolean isMissingDot = null == (newDot = caret.getDot());
				// A dot counts as unchanged only when no ranges are cached, no DOM event occurred,
				// the missing-dot flag matches, and a present dot has the same container and
				// offset.
				nonModified = oldEvent == eventCount && containerOffset.isEmpty() && isMissingDot == missingDot
					&& (isMissingDot || (caretDot.getContainer() == newDot.getContainer() && caretDot.getOffset() == newDot.getOffset()));
				if (!nonModified) {
					flushCache(eventCount);
					if (isMissingDot) {
						missingDot = isMissingDot;
					} else {
						caretDot.setOffset(newDot.getOffset());
						caretDot.setContainer(newDot.getContainer());
					}
				}
			}
			return this;
		}

		private void flushCache(int eventCount) {
			oldEvent = eventCount;
			// The event count is always updated, but the caches are reset only when a dot, ranges
			// or the missing-dot flag had been recorded.
			if (missingDot || !containerOffset.isEmpty() || (null != caretDot.getContainer())) {
				missingDot = false;
				caretDot.setContainer(null);
				nextDiff = lastDiff = null;
				containedDiffNodeCount = 0;
				// Lists with fewer than 44 (11 * 4) entries are cleared in place; larger ones are
				// replaced by new lists of capacity 16 so that their large backing arrays can be
				// released.
				if (11 * 4> containedDiffNodes.size()) {
					containedDiffNodes.clear();
				} else {
					containedDiffNodes = new ArrayList(16);
				}
				if (11 * 4> containerOffset.size()) {
					containerOffset.clear();
					containerStart.clear();
					containerEnd.clear();
				} else {
					containerOffset = new ArrayList(16);
					containerStart  = new ArrayList(16);
					containerEnd    = new ArrayList(16);
				}
			}
		}

		void setLastSelectedDiff(Node inSelection, Node previous) {
			// lastDiff is the diff just selected. nextDiff is the node from which getNextDiff
			// continues when no diff was selected, which resolveDiff sets after resolving.
			lastDiff = inSelection;
			nextDiff = previous;
		}

		Node getLastSelectedDiff(boolean previous) {

			return previous ? nextDiff : lastDiff;
		}

		Node containsDiffNodes(Caret caret, ArrayList collectedDiffs) {
			Node result = null;
			// The method returns null without a selection, and also when the last search found
			// nothing (count -1) and the cache is still valid. A collecting call with a count of 0
			// searches again because only the first hit was stored.
			if ((0 <= containedDiffNodeCount) && caret.hasSelection()) {
				if (0 < containedDiffNodeCount) {
					if (null != collectedDiffs) {
						collectedDiffs.addAll(containedDiffNodes);
					}
					result = (Node)containedDiffNodes.get(0);
				} else if (!containedDiffNodes.isEmpty() && (null == collectedDiffs)) {
					result = (Node)containedDiffNodes.get(0);
				} else {
					containedDiffNodes.clear();
					containedDiffNodeCount = -1;
					TreeWalker walker = new TreeWalker();
					BoundaryContainer [] range = caret.getSelectionList();
					BoundaryContainer selection;
					int idx = 0;
					// idx is incremented in the loop condition, so range[idx - 1] is the current
					// range; two ranges visit indexes 0 and then 1.
					while(range.length > idx++) {
						if (null != (result = containsDiffNodes(selection = range[idx - 1], collectedDiffs, walker))) {
							if (null == collectedDiffs) {
								containedDiffNodes.add(result);
								containedDiffNodeCount = 0;
								break;
							} else {
								containedDiffNodeCount = 1;
							}
						}
					}
					if (0 < containedDiffNodeCount) {
						result = (Node)containedDiffNodes.get(0);
					}
				}
			}
			return result;
		}

		private Node containsDiffNodes(BoundaryContainer range, ArrayList collectedDiffs, TreeWalker walker) {
			Node result = null;
			Node start;
			Node diffNode;
			Node end;
			// Both boundary points must first map to nodes inside the root; otherwise the method
			// returns null and searches nothing.
			if ((null != walker)
				&& (null != (start = getLimitNode(range.getStartContainer(), range.getStartOffset(), false)))
				&& (null != (end = getLimitNode(range.getEndContainer(), range.getEndOffset(), true)))) {

				// look for diff-nodes that contain the selection e.g. when starting at root-nodes.
				Node nodes[] = DOMToolkit.getPath(getDocumentRoot(), start);
				if (null != nodes) {
					for (int idx = 0; nodes.length > idx; ++idx) {
						diffNode = nodes[idx];
						if ((diffNode instanceof Element)
						 && ((null != DiffHelper.getDiffAttr((Element) diffNode, "index") ) ) ) {
							if (null == collectedDiffs) {
								return diffNode;
							} else if (!containedDiffNodes.contains(diffNode)) {
								containedDiffNodes.add(diffNode);
								collectedDiffs.add(diffNode);
							}
						}
					}
				}
				// look for diff-nodes that are walked - if there are such ...
				if (end != start) {
					// The walk starts at the start node's position in its parent and stops at the
					// end node. The end node can still be returned when it is itself a diff.
					walker.initForwards(start.getParentNode(), DOMToolkit.indexOf(start));
					while(null != (diffNode = getNextDiff(walker,
										true /*bForward*/,
										false /*only document order*/,
										null,
										end)) ) {
							if (null == collectedDiffs) {
								return diffNode;
							} else if (!containedDiffNodes.contains(diffNode)) {
								containedDiffNodes.add(diffNode);
								collectedDiffs.add(diffNode);
							}
					}
				}
				// The result is the first entry collected so far, which may come from an earlier
				// range in the same search.
				if(!containedDiffNodes.isEmpty()){
					result = (Node)containedDiffNodes.get(0);
				}
			}
			return result;
		}

        private Node getLimitNode(Node container, int offset, boolean selectingBackwards ) {

            Node result = null;
            Element root = getDocumentRoot();
            // The method returns null when there is no root or when DOMToolkit.getDistance reports
            // a negative distance from the container to the root.
            if ((null == root) || (0 > DOMToolkit.getDistance(container, root))) {
				return null;
			}
            for ( ; null != container; container = container.getParentNode()) {
            	if (Node.ELEMENT_NODE != container.getNodeType()) {
            		String value = container.getNodeValue();
            		// A non-element container is the answer when the offset lies inside its value:
            		// below the length for a start point, above zero for an end point.
            		if ((null != value) && (selectingBackwards ? (0 < offset) : (value.length() > offset))) {
		           		result = container;
        				selectingBackwards = false;
        				break;
            		}
            	} else {
	           		// For an element, a start point takes the child at the offset and an end point
	           		// takes the child before it; at (P, 2) these are child 2 and child 1.
	           		if (null != (result = DOMToolkit.getChild(container, offset - (selectingBackwards ? 1 : 0)))) {
	           			break;
	           		}
	           		if (root == container) {
	           			result = container;
	           			break;
	           		}
            	}
	           	// When there is no such child, the search climbs one level and continues right
	           	// after the container for a start point, or at the container itself for an end
	           	// point.
	           	offset = DOMToolkit.indexOf(container) + (selectingBackwards ? 0 : 1);
            }
            // End points that resolved to an element descend to its deepest last child, so the
            // walk covers the whole element; a text match has already cleared this flag.
            if (selectingBackwards) {
		        if (null != result) {
					Node tmp;
					// return most right leaf node
					while (null != (tmp = result.getLastChild())) {
						result = tmp;
					}
	            }
            }
	        return result;
        }
    }

	public static boolean isDiffDocument(Document doc) {
		// A diff document's root element declares the rodiff prefix bound to the rodiff namespace
		// URI.
		return (null != doc) && isDiffRoot(doc.getDocumentElement());
	}

	private static boolean isDiffRoot(Element element) {
		return (null != element)
			&& "http://www.dallator.com/ns/diff/rodiff".equals(element.getAttributeNS("http://www.w3.org/2000/xmlns/", "rodiff"));
	}

	boolean isDiffDocument() {
		return isDiffRoot(root);
	}

	public Element getDocumentRoot() {
		return root;
	}

	void setDocument(Document doc) {
        // With a null document, clear(false) keeps the state while diff elements are still
        // registered. A new document always clears first and is indexed only when it is a diff
        // document.
        if (null == doc) {
			clear(false);
        } else {
			clear(true);
			if (isDiffDocument(doc)) {
				root = doc.getDocumentElement();
				processDiffBranch(null);
				// When no diff element was found, a second clear drops the root and removes its
				// leftover rodiff markup, and no listener is attached.
				if (!diffMemberNodes.isEmpty()) {
				  	nodeListener = NodeListener.createInstance(this, (EventTarget)root);
				} else {
					clear(true);
				}
			}
        }
	}

	private void clear(boolean isDocumentChanged) {
		// State is kept only when the same document is still loaded and diffs remain registered or
		// collected.
		if (isDocumentChanged || (root == null) || (diffMemberNodes.isEmpty() && (null == getCollDiff()))) {
			if (nodeListener != null) {
				nodeListener = nodeListener.clear();
			}
			removeDiffNodeLaterList.clear();
			diffMemberNodes.clear();
			diffLeaderNodes.clear();
			groupLeaderList.clear();
			diffCollWrapper = null;
			diffListWrapper = null;
			latestDiffIndex = 0;
			newLeaderNodes = null;
			diffListWrapperTimeStamp = 0;
			// Setting the stamps to 0 and 1 makes them differ, so the next getCollDiff rebuilds
			// its view.
			diffListTimeStamp = 1 + diffListWrapperTimeStamp;
			if (null != root) {
				// While the root is being cleansed, this listener records the last edit the undo
				// manager reports, and clear() then calls die() on that edit.
				UndoListener listener = UndoListener.createInstance(getUndoableEditManager());
				cleanseDiffAttribute(root, false);
				if (null != listener) {
					listener.clear();
				}
				root = null;
			}
		}
	}

	/**
	 * Temporary undo listener that keeps only the most recent edit event; it is attached just for
	 * the duration of one cleanup.
	 */
	private static class UndoListener implements UndoableEditListener {

        private UndoableEditManager undoManager;
        private volatile UndoableEdit lastEdit;

		static UndoListener createInstance(UndoableEditManager undoManager) {
			UndoListener result = null;
			if (null != undoManager) {
				result = new UndoListener(undoManager);
				undoManager.addUndoableEditListener(result);
			}
			return result;
		}

		private UndoListener(UndoableEditManager undoManager) {
			this.undoManager = undoManager;
		}

		UndoListener clear() {
			if (null != undoManager) {
				undoManager.removeUndoableEditListener(this);
				undoManager = null;
			}
			if(null != lastEdit) {
				lastEdit.die();
				lastEdit = null;
			}
			return null; // return NULL for easy clear in calling context
		}

		public void undoableEditHappened(UndoableEditEvent e) {
			lastEdit = e.getEdit();
		}

	}

	void processDiffBranch(Element branchRoot) {
		DiffHelper.ElementTester tester;
		// With no branch the whole root is scanned without an ElementTester; a given branch is
		// scanned with the shared tester. Each Element found is registered through processNewNode.
		if (null == branchRoot) {
			branchRoot = getDocumentRoot();
			tester = null;
		} else {
			tester = DiffHelper.ElementTester.sharedInstance;
		}
		processNewNode(branchRoot);
		ArrayList deep;
		if ( (0 < branchRoot.getChildNodes().getLength())
		  && (0 < DiffHelper.collectsDiffNodes(branchRoot, (deep = new ArrayList()), tester)) ) {
			Iterator it =deep.iterator();
			Object tmp;
			while(it.hasNext()) {
				if ( ((tmp = it.next()) instanceof Element) ) {
					processNewNode((Element)tmp);
				}
			}
		}
	}

	public boolean isDiffNode(Node node) {
		return null != getDiffNode(node);
	}

	public Node getDiffNode(Node node) {
		if(null != getDocumentRoot()) {
			// The search walks up from the node, and the first ancestor that processNewNode
			// registers is the answer. As a side effect, elements along the way are registered or
			// unregistered.
			for( ; (null != node); node = node.getParentNode()) {
				if((Node.ELEMENT_NODE == node.getNodeType() ) && (null != processNewNode((Element)node)) ) {
					 return node;
				}
			}
		}
		return null;
	}

	private void acceptDiff(Element diffNode, ArrayList bcl) {
		Attr attr;
		String tagName = diffNode.getNodeName();
		// Accepting removes a del element, or an element marked delete="true", completely. It
		// unwraps an ins element, or an element with new-container="false", and otherwise only
		// strips the diff attributes.
		if (tagName.equals("del") || (null != (attr = DiffHelper.getDiffAttr(diffNode, "delete")) && ("true").equals(attr.getValue()))) {
			Deletion approveDeletion = new Deletion(editorKit);
			approveDeletion.setRange( new BoundaryContainer(diffNode) );
			// The selection ranges are handed to the operation so that it can adjust them to the
			// changed DOM.
			if ( (null != bcl) && (!bcl.isEmpty()) ) {
				approveDeletion.setBoundaryContainerList(bcl);
			}
			ResolveDiffOperation.prepareAsDiffOperation(approveDeletion);
			approveDeletion.perform();
		} else if( tagName.equals("ins") || ((null != (attr = DiffHelper.getDiffAttr(diffNode, "new-container")))
				                              && ("false").equals(attr.getValue()))) {
		   InlineFormatNodeDeletion ifnd = new InlineFormatNodeDeletion(editorKit);
		   ifnd.setNode(diffNode);
		   if ( (null != bcl) && (!bcl.isEmpty()) ) {
			   ifnd.setBoundaryContainerList(bcl);
		   }
		   ifnd.perform();
		} else {
			cleanseDiffAttribute(diffNode, false);
		}
	}

	private void rejectDiff(Element diffNode, ArrayList bcl) {
		Attr attr;
		String tagName = diffNode.getNodeName();
		// Rejecting mirrors acceptance. Inserted content is deleted, del elements and
		// new-container="true" elements are unwrapped, and otherwise the old attribute values are
		// restored before the diff attributes go.
		if (tagName.equals("ins") || (null != (attr = DiffHelper.getDiffAttr(diffNode, "insert")) && ("true").equals(attr.getValue()))) {
			Deletion cancelInsert = new Deletion(editorKit);
			cancelInsert.setRange( new BoundaryContainer(diffNode) );
			if ( (null != bcl) && (!bcl.isEmpty()) ) {
				cancelInsert.setBoundaryContainerList(bcl);
			}
			ResolveDiffOperation.prepareAsDiffOperation(cancelInsert);
			cancelInsert.perform();
		 } else if( tagName.equals("del") || ((null != (attr = DiffHelper.getDiffAttr(diffNode, "new-container")))
												&& ("true").equals(attr.getValue()))) {
		   InlineFormatNodeDeletion ifnd = new InlineFormatNodeDeletion(editorKit);
		   ifnd.setNode(diffNode);
		   if ( (null != bcl) && (!bcl.isEmpty()) ) {
			   ifnd.setBoundaryContainerList(bcl);
		   }
		   ifnd.perform();
		} else {
			cleanseDiffAttribute(diffNode, true);
		}
	}

	private void cleanseDiffAttribute(Element diffNode, boolean isReject) {
		DiffAttributeCleaner cleaner = new DiffAttributeCleaner(editorKit);
		cleaner.setTarget(diffNode, isReject);
		cleaner.perform();
	}

	/**
	 * Diff operations open and close no undo edits of their own and skip the read-only checks, so
	 * the whole accept or reject can be grouped into the edit started in resolveDiffWithGroup.
	 */
	private static abstract class ResolveDiffOperation extends EditOperation {
		/* not public */ static void prepareAsDiffOperation(EditOperation op) {
			op.setStartUndoType(0);
			op.setEndUndoType(0);
			op.setIgnoreReadOnly(true);
		}

		/* not public */ ResolveDiffOperation(final XMLEditorKit kit) {
			super(kit);
			prepareAsDiffOperation(this);
		}
	}
	/**
	 * Removes an element while keeping its contents in place.
	 */
	class InlineFormatNodeDeletion extends ResolveDiffOperation {
	  private Node node;

	  /**
	   * Creates the operation.
	   */
	  public InlineFormatNodeDeletion(final XMLEditorKit kit) {
	     super(kit);
	  }

	  /**
	   * Performs the Deletion.
	   */
      public void performEditOperation() {
	   	 if (node == null) {
	        // The operation needs a node set through setNode before it is performed.
	        throw new RuntimeException("Node is missing");
	     }

	     // Ranges anchored on the node are backed up before anything changes, because the later
	     // steps move their boundaries.
	     List bCList = getBoundaryContainerList();
	     Map mapper = cloneSelection(bCList);

	     BoundaryPoint bPoint = new BoundaryPoint();
	     bPoint.setAfter(node);

	     BoundaryContainer cntNodeContents = new BoundaryContainer();
	     cntNodeContents.selectNodeContents(node);

	     //create a extraction (clone)
	     RangeExtraction ext = new RangeExtraction(getEditorKit());
	     ext.setIgnoreReadOnly(getIgnoreReadOnly());
	     ext.setRange(cntNodeContents);
	     ext.setBoundaryContainerList(bCList);
	     ext.performEditOperation();

	     //insert the fragment
	     ChildInsertion chi = new ChildInsertion(getEditorKit());
	     chi.setIgnoreReadOnly(getIgnoreReadOnly());
	     chi.setNode(ext.getExtraction());
	     chi.setPosition(bPoint);
	     chi.setBoundaryContainerList(bCList);
	     chi.performEditOperation();
	     // Ranges that still point at offset 0 of the node are moved onto the inserted content,
	     // using the offsets in the backup.
	     fixClone(bCList, mapper, bPoint);


	     //delete the original
	     ChildDeletion delete = new ChildDeletion(getEditorKit());
	     delete.setIgnoreReadOnly(getIgnoreReadOnly());
	     delete.setNode(node);
	     delete.setBoundaryContainerList(bCList);
	     delete.performEditOperation();
	  }

	  /***
	   * Backs up the selection containers that start or end in the node.
	   *
	   */
	  private Map cloneSelection(final List bCList) {
	      // Range objects are matched by identity; the result is null when no range starts or ends
	      // on the node.
	      Map mapper = null;
	      if (bCList != null) {
	         Iterator it = bCList.iterator();
	         while (it.hasNext()) {
	            BoundaryContainer bC = (BoundaryContainer)it.next();
	            if (node == bC.getEndContainer() || node == bC.getStartContainer()) {
	               if (null == mapper) {
	                  mapper = new IdentityHashMap();
	               }
	               mapper.put(bC, new BoundaryContainer(bC));
	            }
	         }
	   }
	   return mapper;
	}

	  /***
	   * Moves selection boundaries that pointed at offset 0 of the node
	   * to the inserted contents, using the backed up offsets.
	   *
	   */
	  private void fixClone(final List bCList, final Map mapper, final BoundaryPoint bPoint) {
                // If bPoint reads (P, 3) and a range's backed-up start offset was 1, its start
                // becomes (P, 4). End points are moved the same way.
                if(null != mapper){
                    Node container = bPoint.getContainer();
                    int offset = bPoint.getOffset();
                    Object bCObj;
                    Iterator it = bCList.iterator();
                    while (it.hasNext()) {
                            BoundaryContainer bC = (BoundaryContainer)it.next();
                            if (null != (bCObj = mapper.get(bC))) {
                                    BoundaryContainer backupBC = (BoundaryContainer)bCObj;
                                    if ((0 == bC.getStartOffset()) && (node == bC.getStartContainer())) {
                                            bC.setStartOffset(offset + backupBC.getStartOffset());
                                            bC.setStartContainer(container);
                                    }
                                    if ((0 == bC.getEndOffset()) && (node == bC.getEndContainer())) {
                                            bC.setEndOffset(offset + backupBC.getEndOffset());
                                            bC.setEndContainer(container);
                                    }
                            }
                    }
                }
        }

	  /**
	   * Sets the target node of the operation.
	   *
	   * @param n target of the operation
	   */
	  public void setNode(final Node n) {
		 node = n;
	  }

	  /**
	   * Returns the target node of the operation.
	   *
	   * @return the <code>Node</code> of this operation
	   */
	  public Node getNode() {
	     return(node);
	  }
	}

	/**
	 * Clears old and/or new attributes for the given node.
	 */
	class DiffAttributeCleaner extends ResolveDiffOperation {
		private Element element;
		private boolean isReject;

		public DiffAttributeCleaner( final XMLEditorKit kit) {
			super(kit);
		}

		/**
		 * Sets the element and the target of the reject method iff <code> reject
		 * == true</code>, if <code>reject == false</code> this operation is only for
		 * cleansing of the DOM
		 */
		public void setTarget(Element element, boolean isReject) {
			this.element = element;
			this.isReject = isReject;
		}

		/**
		 * Sets the old attributes to the values which are stored in each clearing
		 * attribute. This method is for reject cases.
		 */
		private void reject() {
			// The old-attributes value gives the values to restore and new-attributes names those
			// the diff added. For old {a=1} and new {a=2, b=3}, a is set back to 1 and b is
			// removed.
			Attr newAttrs;
			Attr  oldAttrs;
			Map infoNew = null;
			Map infoOld = null;
			/* load diff info attr's */
			if ( (null != (newAttrs = DiffHelper.getDiffAttr(element, "new-attributes")))) {
				infoNew = new HashMap();
				DiffHelper.parseNewAttributes(newAttrs.getNodeValue(), (HashMap)infoNew, true);
			}
			if ((null != (oldAttrs = DiffHelper.getDiffAttr(element, "old-attributes")))) {
				infoOld = new HashMap();
				DiffHelper.parseNewAttributes(oldAttrs.getNodeValue(), (HashMap)infoOld, true);
			}
			/* reject changes to  existing attributes and remove new attributes which has been created by diff */
			if (null != infoOld) {
				Iterator it = infoOld.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					DiffHelper.setAttribute(element,(String)entry.getKey(), (String)entry.getValue());
				}
				if (null != infoNew) {
					 infoNew.keySet().removeAll(infoOld.keySet());
				}
			}
			if((null != infoNew) && !infoNew.isEmpty())  {
				Iterator it = infoNew.keySet().iterator();
				while (it.hasNext()) {
					DiffHelper.removeAttribute(element, (String)it.next());
				}
			}
		}

		/**
		 * Removes all diff attributes and the rodiff namespace declaration
		 * from the element.
		 */
		public void performEditOperation() {
			// A reject first restores the old attribute values. Then the rodiff namespace
			// declaration goes, then the other diff attributes, and the index attribute goes last.
			if (isReject) reject();
			/* analyze attribute list */
			NamedNodeMap nMap = element.getAttributes();
			int idx = nMap.getLength();
			if (0 < idx) {
				Attr rodiffNS = null;
				Attr attr;
				ArrayList diffAttrs = new ArrayList(idx);
				String name;
				while(0 < idx--) {
					attr = (Attr)nMap.item(idx);
					if (null != (name = DiffHelper.isDiffAttr(attr))) {
						diffAttrs.add(name);
					} else if ( "http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())
							  && "http://www.dallator.com/ns/diff/rodiff".equals(attr.getValue())) {
						rodiffNS = attr;
					}
				}
				// remove namespace declaration first
				if(null != rodiffNS){
					element.removeAttributeNode(rodiffNS);
				}
				// the index attribute is removed last
				boolean hasIndex = diffAttrs.remove("index");
				/* remove attributes */
				idx = diffAttrs.size();
				while(0 < idx--) {
					// diffAttrs.remove(idx) takes names from the end, so the list is emptied as
					// the loop runs.
					if (null != (attr = DiffHelper.getDiffAttr(element, (String)diffAttrs.remove(idx)))) {
						element.removeAttributeNode(attr);
					}
				}
				if (hasIndex && (null != (attr = DiffHelper.getDiffAttr(element, "index")))) {
					element.removeAttributeNode(attr);
				}
			}
		}
	}

	/**
	 * Resolves the XHTML 1.0 Transitional DTD and its three entity sets to local files next to the
	 * ResourceAnchor class.
	 */
	class MyEntityResolver implements EntityResolver {
		private Map mappingDefaultURL = null;

		public MyEntityResolver()
		{
			super();
			mappingDefaultURL = new HashMap();
			// Requests of System Identifier
			mappingDefaultURL.put("-//W3C//DTD XHTML 1.0 Transitional//EN", "xhtml1-transitional.dtd");

			// Entity Requests
			mappingDefaultURL.put("-//W3C//ENTITIES Latin 1 for XHTML//EN", "xhtml-lat1.ent");
			mappingDefaultURL.put("-//W3C//ENTITIES Symbols for XHTML//EN", "xhtml-symbol.ent");
			mappingDefaultURL.put("-//W3C//ENTITIES Special for XHTML//EN", "xhtml-special.ent");
		}

		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
		{
			InputSource inputSource = null;
			String urlImpl = null;
			try
			{
				// Known public ids are looked up first, then the system id is matched by file
				// name, and any other system id falls back to the transitional DTD. A lookup
				// exception is printed, and null is returned so the parser resolves the entity on
				// its own.
				if(publicId != null && mappingDefaultURL.get(publicId) != null)
					urlImpl = (String)mappingDefaultURL.get(publicId);
				else if(systemId.trim().indexOf("xhtml1-transitional.dtd") != -1)
					urlImpl = "xhtml1-transitional.dtd";
				else if(systemId.trim().indexOf("xhtml-lat1.ent") != -1)
					urlImpl = "xhtml-lat1.ent";
				else if(systemId.trim().indexOf("xhtml-special.ent") != -1)
					urlImpl = "xhtml-special.ent";
				else if(systemId.trim().indexOf("xhtml-symbol.ent") != -1)
					urlImpl = "xhtml-symbol.ent";
				else
					urlImpl = "xhtml1-transitional.dtd";
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			if(urlImpl == null)
				return null;

			//Create InputSource
			String location = URLToolkit.getResource(ResourceAnchor.class, "").toString();
			inputSource = new InputSource(location + urlImpl);
			inputSource.setEncoding("utf-8");
			return inputSource;
		}
	}

	private long popLatestDiffIndex() {
		// Pre-increment, so with latestDiffIndex at 7 this returns 8 and stores 8.
		return ++latestDiffIndex;
	}

	public void resolveAllDiff(boolean isAccept, String comment) {
		resolveDiff(null, null, isAccept, false, comment);
	}
	/**
	 * A null node is ignored, as is a null or empty list in the next overload.
	 */
	public void resolveDiff(Element node, boolean isAccept, boolean isSelect, String comment) {
		if (null != node) {
			resolveDiff(node, null, isAccept, isSelect, comment);
		}
	}
	public void resolveDiff(List nodes, boolean isAccept, boolean isSelect, String comment) {
		if ( (null != nodes) && (!nodes.isEmpty()) ) {
			resolveDiff(null, nodes, isAccept, isSelect, comment);
		}
	}

	private void resolveDiff(Element node, List nodes, boolean isAccept, boolean isSelect, String comment) {
		// Resolution needs a loaded diff document with its listener attached; without both the
		// call returns without doing anything.
		if((null == getDocumentRoot()) || (null == nodeListener)) {
			return;
		}
		// Pending DOM changes are flushed first so that the registrations match the current tree.
		nodeListener.isModifiedNodes(true /*integrate modifications as "diffs"*/);
		Caret caret = getCaret();
		ArrayList bcl = fillSelectionList(caret);
		Node follower = null;
		try {
			if ( (null != node) || (null != nodes)) {
				// A non-null comment means no undo edit has been opened yet. resolveDiffWithGroup
				// ends the previous edit, names the new one with the comment and sets it to null
				// before its first change.
				if (null == comment) {
					comment = (isAccept ? "Accept" : "Reject");
				}
				// selected[0] holds the node from which the next diff is searched after this one.
				// resolveDiffWithGroup moves it past a resolved node, and it is used as the selection
				// target afterwards.
				Node selected[] = new Node[]{node};
				while(true) {
					if (null != node) {
						comment = resolveDiffWithGroup(node, nodes, isAccept, selected, bcl, comment);
					}
					if ((null == nodes) || (0 >= nodes.size())) {
						follower = selected[0];
						break;
					}
					int idx = nodes.size();
					if( null == node ){
						// In a list call the first node taken becomes the follower reference.
						// Nodes are taken from the end of the list, which is consumed as they are
						// resolved.
						node = (Element)nodes.remove(idx-1);
						selected[0] = node ; //ref for next node
					}else{
						node = (Element)nodes.remove(idx-1);
					}

				}
			} else {
				Element member;
				int idx;
				if (null == comment) {
					comment = (isAccept ? "Accept All" : "Reject All");
				}
				Collection c = getCollDiff();
				if (null != c && (0 < (idx = c.size())) ) {
					// Leaders are resolved from last to first in the collection's order, and no
					// follower is tracked.
					Element [] elements = (Element [])c.toArray(new Element[idx]);
					while (0 < idx--) {
						member = elements[idx];
						comment = resolveDiffWithGroup(member, null, isAccept, null, bcl, comment);
					}
				}
			}
		} catch (RuntimeException x) {
			throw x;
		} finally {
			nodeListener.isModifiedNodes(true /*integrate modifications as "diffs"*/);
			// A null comment shows that an edit was opened. Only then are leftover root markup
			// removed, the selection restored and the edit ended.
			if (null == comment) {
				if (null == getCollDiff()) {
					cleanseDiffAttribute(root, false);
				}
				// With isSelect set, the follower diff is selected. Otherwise the saved ranges
				// come back and the follower is recorded as the place where the next search
				// continues.
				if((null != follower) && isSelect){
					selectDiffNode(follower);
				}else{
					if (!bcl.isEmpty()) {
					BoundaryContainer[] range = new BoundaryContainer[bcl.size()];
					bcl.toArray(range);
					caret.select(range);
					}
					caretBasedCache.validate(caret).setLastSelectedDiff(null, follower);
				}
				getUndoableEditManager().endUndoableEdit();
			}
	   }

	}

	private String resolveDiffWithGroup(Element node, List nodes, boolean isAccept, Node follower[], ArrayList bcl, String comment) {
		DiffType c;
		DiffGroup g;
		// Only an element still attached under the root and still registered is resolved; anything
		// else is unregistered.
		if (null != node.getParentNode() && DiffHelper.isdescendantOf(getDocumentRoot(), node, true) && (null != (c = processNewNode(node)))) {
			if ((null != (g = c.groupMembers)) && (1 < g.size())) {
				Collection s = g.keySet();
				// When the follower belongs to this group, it is moved past all members so that it
				// does not land on a node about to be resolved.
				if ((null != follower) && (s.contains(node = (Element)follower[0] /*current node; expecting same as &node from parameter list*/))) {
					follower[0] = getNextDiff(node, true, false, s); /* skip the other group members */
				}
				Map collector = new TreeMap();
				long idx;
				Element current;
				Map.Entry tmp;
				Element root = getDocumentRoot();
				for (Iterator it = g.entrySet().iterator(); it.hasNext(); ) {
					tmp = (Map.Entry)it.next();
					if( null != (current = (Element)tmp.getKey())){
					   if (null != nodes) {
						  // Group members are taken out of the caller's list so that they are not
						  // resolved a second time.
						  nodes.remove(current); /*calling context has removed @node ; here are the other group members registered */
					   }
					   if (!DiffHelper.isdescendantOf(root, current, true) || (0 > (idx = DiffHelper.getDiffIndex(current, (DiffType)tmp.getValue())))) {
						  removeDiffNodeLater(current);
						  continue;
					   }
					   // Negated indexes make the TreeMap run in descending diff order, so indexes
					   // 3, 5 and 9 are resolved as 9, 5 and 3.
					   collector.put(new Long(-idx), current); /* use negative value of the diff index for descending order */

					}else{
						it.remove();
					}
				}
				removeDiffNodeLater(null); //execute removeDiffNodeLater
				if (!collector.isEmpty()) {
					for (Iterator it = collector.values().iterator(); it.hasNext(); ) {
						// Each member is checked again before it is resolved, because resolving an
						// earlier member can detach or unregister it.
						if (((node = (Element)it.next()).getParentNode() == null) || !DiffHelper.isdescendantOf(root, node, true) || (null == (c = (DiffType)diffMemberNodes.get(node)))) {
							removeDiffNodeLater(node);
							continue;
						}
						if (null != comment) {
							UndoableEditManager undoableEditManager = getUndoableEditManager();
							undoableEditManager.endUndoableEdit();
							undoableEditManager.setPresentationName(comment);
							comment = null;
						}
						if (isAccept) {
							acceptDiff(node, bcl);
						} else {
							rejectDiff(node, bcl);
						}
					}
					removeDiffNodeLater(null); //execute removeDiffNodeLater
				}
			} else {
				if (null != follower && (node == (follower[0]))) {
					follower[0] = getNextDiff(node, true);
				}

				if (null != comment) {
						UndoableEditManager undoableEditManager = getUndoableEditManager();
						undoableEditManager.endUndoableEdit();
						undoableEditManager.setPresentationName(comment);
						comment = null;
				}
				if (isAccept) {
					acceptDiff(node, bcl);
				} else {
					rejectDiff(node, bcl);
				}
			}
		} else {
			removeDiffNode(node);
		}
		return comment;
	}

	private ArrayList fillSelectionList(Caret caret) {
		// The list holds the caret's selection ranges, or one collapsed range at the dot, or
		// nothing when there is neither.
		ArrayList selection = new ArrayList();
		BoundaryContainer [] bcs = caret.getSelectionList();
		if ((null == bcs) || (0 == bcs.length)) {
			BoundaryPoint dot = caret.getDot();
			if (null != dot) {
				selection.add( new BoundaryContainer( dot/*SP*/, dot/*EP*/ ));
			}
		} else {
			for (int idx=0; idx < bcs.length; ++idx) {
				selection.add( bcs[ idx ] );
			}

		}
		return selection;
	}

	public boolean selectNextDiff(boolean isForward) {
		// The search starts from the last selected diff or the recorded follower. Only when that
		// finds nothing does it fall back to the caret's selection end.
		Node next = getNextDiff(null, isForward); // caret startPoint
		boolean result;
		if (null == next) {
			// continue with the end node, which may be out of start node context
			BoundaryContainer bc = getCaret().getSelection();
			int newOffset = bc.getEndOffset();
			Node newNode = bc.getEndContainer();
			if (Node.ELEMENT_NODE != newNode.getNodeType()) {
				next = getNextDiff(newNode, isForward);
			} else {
				Node child;
				// A selection covering exactly one child of an element searches from that child,
				// and an offset with no child searches from the container. Otherwise the search
				// runs from the child with isFromStart set.
				if ((newNode == bc.getStartContainer()) && (1 == newOffset - bc.getStartOffset()) && (null != (child = DOMToolkit.getChild(newNode, newOffset-1)))) {
					// switch to child node if there is any - start walking from there
					next = getNextDiff(child, isForward);
				} else if ((null == (child = DOMToolkit.getChild(newNode, newOffset - (isForward ? 1 : 0)))) ) {
					// start walking from current node
					next = getNextDiff(newNode, isForward);
				} else {
					// switch to child node - and then start walking ...
					next = getNextDiff(child, isForward, true /*bSelectFromStart?*/, null);
				}
			}
			result = null != next;
		} else {
			result = true;
		}
		// null is passed to selectDiffNode, which does nothing in that case; the boolean result
		// tells whether a diff was found.
		selectDiffNode(next);
		return result;
	}

	public void selectDiffNode(Node next) {
		if (null == next) {
			return;
		}
		Caret caret = getCaret();
		// The cache is validated after the selection changes, so the recorded diff stays valid
		// under the new caret state.
		caret.select( new BoundaryContainer(next) );
        caretBasedCache.validate(caret).setLastSelectedDiff(next, null);
	}

	public Node getLastSelectedDiff(){
		return getLastSelectedDiff(false);
	}



    private Node getLastSelectedDiff(boolean selectPreviousDiff){
        return caretBasedCache.validate(getCaret()).getLastSelectedDiff(selectPreviousDiff);
    }

	Node getNextDiff(Node startAt, boolean isForward) {
		return getNextDiff(startAt, isForward, false /*only document order*/, null);
	}

	Node getNextDiff(Node startAt, boolean isForward, boolean isFromStart, Collection s) {
		boolean isStart = true;
		// Without a start node, the last selected diff is used, else the recorded follower. For
		// the follower, isStart and isFromStart become !isForward.
		if ((null == startAt) && (null == (startAt = getLastSelectedDiff(false)))) {
			if(null == (startAt = getLastSelectedDiff(true)) ){
				return null;
			}
			isStart = isFromStart = !isForward;
		}
		// A forward search from the follower returns the follower itself when it still carries a
		// diff index and is not excluded by s.
		if (!isStart && (startAt instanceof Element) && (null != DiffHelper.getDiffAttr( (Element) startAt, "index"))
		  && ((null == s) || !s.contains(startAt))) {
			return startAt;
		}
		return getNextDiff(new TreeWalker(startAt), isForward, isFromStart, s, null);
	}

	private Node getNextDiff(TreeWalker walker, boolean isForward, boolean isFromStart, Collection s, Node limit) {
		Node next = null;
		// Only the first step passes 1 when isFromStart is set; later steps pass 0.
		while(null != (next = isForward ? walker.next(isFromStart ? 1 : 0) : walker.previous(isFromStart ? 1: 0))) {
			isFromStart = false;
			// Steps whose last direction is 3 or 6 are skipped; any other step may return an
			// Element with a diff index that s does not exclude.
			switch(walker.getLastDirection()) {
			case 3:
			case 6:
				break;
			default:
				if ( (next instanceof Element) ) {
					if ((null != DiffHelper.getDiffAttr( (Element) next, "index"))
					  && ((null == s) || !s.contains(next)) ) {
					  	return next;
					}
				}
			}
			// The limit is checked after the diff test, so the limit node itself can still be
			// returned before the walk stops.
			if (limit == next) {
				next = null;
				break;
			}
		}
		return next;
	}

	Node getSelectedDiff(ArrayList collectedDiffs){

		Caret caret = getCaret();
		return caretBasedCache.validate(caret).containsDiffNodes(caret, collectedDiffs);
	}

    public DiffType getDiffType(Node node) {
        // A direct map lookup; unlike getDiffNode, it neither registers nor unregisters anything.
        return (DiffType)diffMemberNodes.get(node);
    }

	DiffType processNewNode( final Element element ){
		// This is where elements get registered. Elements outside the root are unregistered and
		// get null. ins and del always count as diffs, and other elements count only through their
		// diff attributes.
		if ( (null != element.getParentNode()) && DiffHelper.isdescendantOf(getDocumentRoot(), element, false)) {
	    	DiffType old = (DiffType)diffMemberNodes.get(element);
	    	String tagName = element.getNodeName();
	    	DiffType nLeader;
			if ("ins".equals(tagName)) {
				// An existing registration is reused only while its group still agrees; otherwise
				// verifiedGroupMember has unregistered it and a new DiffType is made.
				if (null == old || !groupLeaderList.verifiedGroupMember(old, element)) {
					addNode(element, (nLeader = DiffType.createDiffType(DiffType.INSERT, element)));
				} else {
					nLeader = old;
				}
			} else if ("del".equals(tagName)) {
				if (null == old || !groupLeaderList.verifiedGroupMember(old, element)) {
					addNode(element, (nLeader = DiffType.createDiffType(DiffType.DELETE, element)));
				} else {
					nLeader = old;
				}
			} else {
		    	nLeader = null;
			    NamedNodeMap nMap = element.getAttributes();
				int idx;
				// An element without any attributes cannot be a diff, so an existing registration
				// is removed.
				if (0 >= (idx = nMap.getLength())) {
					if (null != old) {
						removeDiffNode(element);
					}
				} else {
					// Attributes are scanned from last to first, and the first diff attribute
					// decides; an existing DiffType is kept as it is.
					while(0 < idx--) {
						if (null == DiffHelper.isDiffAttr((Attr)nMap.item(idx))) {
							continue;
						} else if (null != old) {
							nLeader = old;
						} else {
							nLeader = resolveDiffType(element);
						}
						if (null != nLeader) {
							break;
						}
					}
					if (null == nLeader) {
						if (null != old) {
							removeDiffNode(element);
						}
					} else if (null == old || !groupLeaderList.verifiedGroupMember(old, element)) {
						// verifiedGroupMember dropped the old registration and cleared its node
						nLeader.setNode(element);
						addNode(element, nLeader);
					}
				}
			}
			return nLeader;
		} else {
			if (null != diffMemberNodes.get(element)) {
				removeDiffNode(element);
			}
			return null; // not in scope
		}
	}

	/**
	 * Maps the node to a DiffType kind: INSERT for ins or the insert attribute, DELETE for del or
	 * the delete attribute, FORMAT for attribute or container changes. The tag checks come first.
	 */
	private DiffType resolveDiffType(Element element) {
		// resolveDiffType returns null when no check matches, for example on an element whose only
		// diff attribute is index.
		DiffType c = null;
		String tagName = element.getNodeName();
		if ("ins".equals(tagName)) {
			c = DiffType.createDiffType(DiffType.INSERT, element);
		} else if ("del".equals(tagName)) {
			c = DiffType.createDiffType(DiffType.DELETE, element);
		} else if (null != DiffHelper.getDiffAttr(element, "insert")) {
			c = DiffType.createDiffType(DiffType.INSERT, element);
		} else if (null != DiffHelper.getDiffAttr(element, "delete")) {
			c = DiffType.createDiffType(DiffType.DELETE, element);
		} else if ((null != DiffHelper.getDiffAttr(element, "old-attributes"))
				 ||(null != DiffHelper.getDiffAttr(element, "new-container"))
				 ||(null != DiffHelper.getDiffAttr(element, "new-attributes"))) {
			c = DiffType.createDiffType(DiffType.FORMAT, element);
		}
		return c;
	}

	private void addNode(Element nLeader, DiffType c) {
		long entry;
		long urLeader;
		boolean isLeader;
		// Elements without their own diff index get the next free number. With latestDiffIndex at
		// 7 that is 8, and 8 also becomes their group key.
		if (0 > (urLeader = DiffHelper.getDiffIndex(nLeader, c))) {
			urLeader = (c.diffIndex = popLatestDiffIndex());
		}
		// An element counts as a leader when it has no group index or when its group index equals
		// its diff index; index 7 with group 4 is a member.
		if( 0 > (entry = DiffHelper.getGroupIndex(nLeader)) ){
			entry = urLeader; // without a group index the node's own diff index is used
			isLeader = true;
		}else{
			isLeader = (entry == urLeader);
		}
		if (isLeader) {
			addNewLeader(nLeader, c, true);
		}
		diffMemberNodes.put(nLeader, c);
		if (groupLeaderList.addGroupMember(entry, c) && !isLeader) {
			// a new group was created for a member that is not its leader
			addNewLeader(nLeader, c, true);
		}
		++diffListTimeStamp;
		// latestDiffIndex is raised to the larger of the two indexes, so numbers handed out later
		// never reuse existing ones.
		latestDiffIndex = Math.max( Math.max(urLeader, entry), latestDiffIndex);
	}

	void addNewLeader(Element nLeader, DiffType c, boolean isGrouped) {
		// With isGrouped true the leader is always queued. With false it is queued only when
		// neither leader map knows it yet.
		if (isGrouped || ((null == diffLeaderNodes.get(nLeader)) && ((null == newLeaderNodes) || (null == newLeaderNodes.get(nLeader))))) {
			if (null == newLeaderNodes) {
				newLeaderNodes = new LinkedHashMap();
				// converted to a sorted map in getSortedNodes()
			}
			newLeaderNodes.put(nLeader, c);
		}
	}

    private LinkedIdentityMap getSortedNodes(boolean isForced) {
	    // Pending DOM changes are merged first, because they can add or remove leaders.
	    if (null != nodeListener) {
	    	// respect the cached DIFF collections
	    	nodeListener.isModifiedNodes(true /*integrate modifications as "diffs"*/);
	    }
        int idx = diffLeaderNodes.size();
        if(0 >= idx){
        	isForced = false;
	    }
	    if (null != newLeaderNodes) {
	    	int newCount;
			if (0 >= (newCount = newLeaderNodes.size())) {
		    	newLeaderNodes = null;
			} else {
				isForced = true;
				idx += newCount;
			}
		}
		// When nothing is new and the leader count does not exceed the member count, the existing
		// order is returned unchanged.
		if (!isForced && ((0 < idx ? (idx <= diffMemberNodes.size()) : diffMemberNodes.isEmpty()))) {
			return diffLeaderNodes;
		}
		final Element ROOT = getDocumentRoot();
		// When idx is negative or above 1073741823, leaders outside the root are pruned and the
		// new leaders are sorted through DOMToolkit.NODE_COMPARATOR before the merge.
		if (0 > idx || (1073741823 < idx)) {
			idx = 0;
			if (!diffLeaderNodes.isEmpty()) {
				Iterator it = diffLeaderNodes.entrySet().iterator();
				Element nLeader;
				while(it.hasNext()){
					nLeader = (Element)((Map.Entry)it.next()).getKey();
					if(!DiffHelper.isdescendantOf(ROOT, nLeader, true)){
						removeDiffNodeLater(nLeader);
					}
				}
				// remove unnecessary nodes
				removeDiffNodeLater(null);
				idx += diffLeaderNodes.size();
			}
			if (null != newLeaderNodes) {
				Map sorted = new TreeMap(DOMToolkit.NODE_COMPARATOR);
				Iterator it = newLeaderNodes.entrySet().iterator();
				Map.Entry  tmp;
				Element  nLeader;
				while(it.hasNext()){
					nLeader = (Element)(tmp = (Map.Entry)it.next()).getKey();
					if(DiffHelper.isdescendantOf(ROOT, nLeader, true)){
						sorted.put(nLeader, tmp.getValue());
						it.remove();
					}else{
						removeDiffNodeLater(nLeader);
					}
				}
				// remove unnecessary nodes
			    removeDiffNodeLater(null);
			    newLeaderNodes = sorted;
				idx += sorted.size();
			}
	    }
		int leaderIdx;
		// The work array is rounded up to a power of two, so 5 leaders get 8 slots; an idx of
		// 536870911 or more is used as it is.
		if (idx >= 536870911) {
			leaderIdx = idx;
		} else {
			leaderIdx = 1;
		  	while (leaderIdx < idx) {
			    leaderIdx <<= 1;
    		}
		}
		Element leaderNodes[] = new Element[leaderIdx];
		int leaderCount = 0;
		if (!diffLeaderNodes.isEmpty()) {
			Iterator it = diffLeaderNodes.entrySet().iterator();
			Element nLeader;

			while(it.hasNext()){
				nLeader = (Element)((Map.Entry)it.next()).getKey();
				if (!DiffHelper.isdescendantOf(ROOT, nLeader, true)) {
					removeDiffNodeLater(nLeader);
				}else{
					leaderNodes[leaderCount++] = nLeader;
				}
			}
			// remove unnecessary nodes
			removeDiffNodeLater(null);
		}
		if (null == newLeaderNodes || newLeaderNodes.isEmpty()) {
	    	newLeaderNodes = null;
	    	return diffLeaderNodes;
		}
		// null compares after every element, so Arrays.binarySearch works on the partly filled
		// array with its null tail.
		Comparator comparator = new Comparator() {
			public int compare(Object n1, Object n2) {
				int idx = 0;
				if (null == n1) {
					++idx;
				}
				if (null == n2) {
					--idx;
				} else if (null != n1) {
					idx = DiffHelper.ElementComparator.sharedInstance.compare(n1, n2);
				}
				return idx;
			}
		};

		Element lastLeaderNodes = null;
		Element subSetNodes[] = new Element[newLeaderNodes.size()];
		int subSet = 0;
		int startIdx = -1;
		Iterator it = newLeaderNodes.entrySet().iterator();
	    LinkedIdentityMap.LinkedEntry subSetStart = null;
	    Element nLeader;
		Map.Entry tmp;
		// The new leaders are merged as runs. A leader that follows the previous one and sorts
		// before leaderNodes[startIdx] extends the current run; any other leader starts a new run
		// at its binary-search insertion point.
		while(true){
			nLeader = (Element)(tmp = (Map.Entry)it.next()).getKey();
			if (!DiffHelper.isdescendantOf(ROOT, nLeader, true)) {
				removeDiffNodeLater(nLeader);
			}else{
				if (0 == leaderCount) {
					// first leader that is in the diff range
					subSetStart = (LinkedIdentityMap.LinkedEntry)diffLeaderNodes.putEntry(nLeader, tmp.getValue());
					lastLeaderNodes = nLeader;
					leaderNodes[leaderCount++] = nLeader;
					startIdx = leaderCount;
				} else if (diffLeaderNodes.isEmpty() || !diffLeaderNodes.containsKey(nLeader)) {
					if (0 <= startIdx
				      && (0 <= DiffHelper.ElementComparator.sharedInstance.compare(nLeader, lastLeaderNodes))
				      && (0 >= comparator.compare(nLeader, leaderNodes[startIdx]))) {
						diffLeaderNodes.put(nLeader, tmp.getValue());
					}else{
						// beginning of a new sub set: move the previous sub set to its position
						if (0 < subSet) {
							if (startIdx < leaderCount) {
								subSetStart.moveBefore( (LinkedIdentityMap.LinkedEntry)diffLeaderNodes.getEntry(leaderNodes[startIdx]), true);
							}
							leaderCount = insertSubSet(leaderCount, leaderNodes, subSet, subSetNodes, startIdx);
							subSet = 0;
						}
						// For a miss binarySearch returns -(insertion point) - 1, so a result of
						// -3 gives startIdx 2.
						startIdx = -Arrays.binarySearch(leaderNodes, nLeader, comparator) - 1;
						subSetStart = (LinkedIdentityMap.LinkedEntry)diffLeaderNodes.putEntry(nLeader, tmp.getValue());
					}
					lastLeaderNodes = nLeader;
					subSetNodes[subSet++] = nLeader;
				}
				it.remove();
			}
			if(!it.hasNext()){
				// After the iterator runs out, deferred removals are drained; if leaders are still
				// left, the loop iterates over them again.
				if((removeDiffNodeLater(null)) && null != newLeaderNodes && !newLeaderNodes.isEmpty()) {
					it = newLeaderNodes.entrySet().iterator();
				}else{
					break;
				}
			}
		}
	newLeaderNodes = null;

	// The last run is moved in front of the leader at its insertion point, unless it belongs at
	// the end.
	if (0 < subSet && startIdx < leaderCount) {
			subSetStart.moveBefore( (LinkedIdentityMap.LinkedEntry)diffLeaderNodes.getEntry(leaderNodes[startIdx]), true /*insert leading the searched element*/);
	}
	return diffLeaderNodes;
	}

	/* @leaderNodes will be modified */
	private static int insertSubSet(int posEnd, Element leaderNodes[], int posStart, Element tmpNodes[], int offset) {
			// The entries from offset to posEnd move right by posStart slots and tmpNodes fill the
			// gap. For posEnd 4, offset 1 and posStart 2, entries 1–3 move to 3–5, the new ones
			// land in 1–2, and 6 is returned.
			int rearIndex = offset + posStart;
			System.arraycopy(leaderNodes, offset, leaderNodes, rearIndex, posEnd - offset);
			System.arraycopy(tmpNodes, 0, leaderNodes, offset, posStart);
			return (rearIndex + posEnd - offset);
	}


	private void removeDiffNode( final Element node){
		// Every trace of the element is removed: member map, leader maps and group. The timestamp
		// is bumped and the DiffType's node is cleared.
		Object obj = diffMemberNodes.remove(node);
	    if (null != obj) {
			++diffListTimeStamp;
			boolean isLeader = !diffLeaderNodes.isEmpty() && null != diffLeaderNodes.remove(node)
			|| ( (null != newLeaderNodes) && null != newLeaderNodes.remove(node))
			;
			DiffType c = (DiffType)obj;
			groupLeaderList.removeGroupMember(c, node);
			c.setNode(null);
		}
		// When no member is left, pending leaders and all groups are dropped as well.
		if (diffMemberNodes.isEmpty()) {
			newLeaderNodes = null;
			groupLeaderList.clear();
		}
	}


    /**
     * A non-null element is pushed; null drains the stack and removes the newest first. The result
     * is always true, which lets getSortedNodes use the call inside a condition.
     */
    private boolean removeDiffNodeLater(Element node){
        if (null != node) {
            removeDiffNodeLaterList.push(node);
        } else {
            while(!removeDiffNodeLaterList.isEmpty()) {
                node = (Element)removeDiffNodeLaterList.pop();
                removeDiffNode(node);
            }
        }
        return true;
    }

	/**
	 * Maps a group index to a weak wrapper around either a single DiffType or a DiffGroup.
	 * Wrappers whose referents were collected arrive on the queue and are purged from time to
	 * time.
	 */
	private class GroupList {
		private final Map map = new HashMap();
		private ReferenceQueue dereferencedWrappers;
		private int dereferenceLimit;
		private int maxLength = 0x100;
		private boolean bUnsuedQueue = true;

		private GroupList() {
			dereferencedWrappers = new ReferenceQueue();
		}

		private void reclaimCapacity(boolean isForced) {
			if (!isForced) {
				// Non-forced purges run only once every dereferenceLimit calls. With 300 groups,
				// maxLength grows to 512, so a purge happens every 32 calls.
				if (0 <= --dereferenceLimit) {
					return;
				}
				// threshold is maxLength / 16
				dereferenceLimit = map.size();
				while(maxLength < dereferenceLimit){
					maxLength = maxLength << 1;
				}
				dereferenceLimit = maxLength >> 4;
			}
			if(!map.isEmpty()){
			  DiscardableWrapper ref = null;
			  while( null != (ref = (DiscardableWrapper)dereferencedWrappers.poll())){
			      Object key = ref.getKey();
			      // A queued wrapper removes its key only if it is still the mapped value, so an
			      // entry that has since been replaced stays.
			      if(ref == map.get(key)){
			         map.remove(key);
			      }
			  }
			}else{
				clear();
			}
		}

		void clear() {
			map.clear();
			// The queue is replaced only once wrappers have been created on it.
			if (!bUnsuedQueue) {
				dereferencedWrappers = new ReferenceQueue();
				bUnsuedQueue = true;
			}
		}

		private DiscardableWrapper createWrapper(Comparable key, Object value) {
			bUnsuedQueue = false;
			return new DiscardableWrapper(key, value, dereferencedWrappers);
		}

		boolean verifiedGroupMember(DiffType nLeader, Element n) {
			/* removes the node if it is no longer registered with the group of its index */
			Object e;
			DiffGroup c;
			long groupLeaderId = DiffHelper.getGroupIndex(n);
			long entry;
			boolean result = true;
			// The key is the group index, or the diff index when there is none. A grouped DiffType
			// must match its group's index, and an ungrouped one must be the map's value for the
			// key.
			if (!(0 <= groupLeaderId) ) {
				entry = DiffHelper.getDiffIndex(n, nLeader);
			} else {
				entry = groupLeaderId;
			}
			if (null != (c = nLeader.groupMembers)) {
				if (entry != c.groupIndex) {
					result = false;
				}
			} else if ( (null == (e = map.get(new Long(entry))))
					 || ((DiscardableWrapper)e).get() != nLeader) {
					result = false;
			}
			if(!result) {
				// A mismatch unregisters the element, so the caller creates and adds a new
				// DiffType.
				DiffManager.this.removeDiffNode(n);
			}
			return result;
		}

		DiffType removeGroupMember(DiffType nLeader, Element n) {
			DiffType result = null;
			DiffGroup c;
			// For an ungrouped DiffType the map entry for its key is cleaned: a cleared referent
			// forces a purge, and the entry goes when it wraps this DiffType or a group without a
			// leader.
			if (null == ( c = nLeader.removeFromGroup(n))) {
				if (null != n && !map.isEmpty()) {
					// failsafe resolving behavior
					long groupLeaderId;
					if ( (0 <= (groupLeaderId = DiffHelper.getGroupIndex(n))) || (0 <= (groupLeaderId = DiffHelper.getDiffIndex(n, nLeader))) ) {
						Long key = new Long(groupLeaderId);
						Object obj;
						if(null != (obj = map.get(key))){
							DiscardableWrapper wrapper = (DiscardableWrapper)obj;
							Object value = wrapper.get();
							if(null == value) {
								reclaimCapacity(true);
							} else if(value == nLeader ){
								map.remove(key);
							}else if((value instanceof DiffGroup)&& ((DiffGroup)value).getLeader(DiffManager.this)==null){
								map.remove(key);
							}
						}
					}
				}
			} else if (null == (result = c.getLeader(DiffManager.this))) {
				// the group has no valid leader any more
				map.remove(new Long(c.groupIndex));
			}
			return result;
		}

		boolean addGroupMember(long groupLeaderId, DiffType nLeader) {
			DiffGroup c;
			// Negative indexes do not group; the result is false, so addNode adds no extra leader.
			if (0 > groupLeaderId) {
				return false;
			}
			boolean isNewGroup;
			Long key = new Long(groupLeaderId);
			reclaimCapacity(false);
			Object uniqueLeader = map.get(key);
			if (null != uniqueLeader ) {
				uniqueLeader = (((DiscardableWrapper)uniqueLeader).get());
				// When the DiffType already belongs to another group, it leaves that group before
				// it joins this key.
				if ( (null != (c = nLeader.groupMembers)) && (c!=uniqueLeader)) {
						// the current leader shall be moved to another group
						removeGroupMember(nLeader, nLeader.getNode());
					}
			}
			if ( ( isNewGroup = (null == uniqueLeader))) {
				map.put(key, createWrapper(key, nLeader) );
			} else if ( (uniqueLeader instanceof DiffGroup)) {
				((DiffGroup)uniqueLeader).put(nLeader.getNode(), nLeader );
			} else {
				Element n1, n2;
				DiffType c1;
				// When a single other DiffType holds the key, a group is built around it. If that
				// group's index equals the key, both share it. Otherwise the newcomer takes the
				// key, and the old one is added again under its own index or unregistered.
				if ((n1 = nLeader.getNode()) != (n2 = (c1 = (DiffType)uniqueLeader).getNode())) {
					c = DiffGroup.Factory(c1);
					if ( (null != c) && (groupLeaderId == c.groupIndex) ) {
						// the registered member becomes a group with the new member
						map.put(key, createWrapper(key,c));
						c.put(n1, nLeader);
					} else {
						isNewGroup = true;
						map.put(key, createWrapper(key,nLeader));
						if(null != c) {
							c.remove(n2);
							addGroupMember(c.groupIndex, c1);
						} else {
							DiffManager.this.removeDiffNode(n2);
						}
					}
				}
			}
			return isNewGroup;
		}
	}
	/**
	 * The DiscardableWrapper is a simple WeakReference wrapper that allows exact
	 * findings in the map.
	 */
	private static class DiscardableWrapper extends WeakReference {
		private Comparable key;

		DiscardableWrapper(Comparable key, Object ref, ReferenceQueue queue) {
			super(ref,queue);
			this.key = key;
		}
		Comparable getKey() {
			return key;
		}
	}

	/**
	 * Weak map from member element to DiffType. put, remove and clear keep each DiffType's
	 * groupMembers link in step with membership.
	 */
	static class DiffGroup extends WeakHashMap {

		public final long groupIndex;

		public DiffType groupLeader;


		public void clear() {
			if (!isEmpty()) {
				Iterator it = entrySet().iterator();
				while(it.hasNext()){
					((DiffType)((Map.Entry)it.next()).getValue()).groupMembers = null;
				}
			}
			super.clear();
		}


		public Object remove(Object node) {
			Object result;
			if(null != (result = super.remove(node)) ) {
				((DiffType)result).groupMembers = null;
			}
			if (groupLeader == result) {
				groupLeader = null;
			}
			return result;
		}

		public Object put(Object node, Object nLeader) {
			((DiffType)nLeader).groupMembers = this;
			return super.put(node, nLeader);
		}


		private DiffGroup(long groupIndex, DiffType nLeader) {
			this.groupIndex = groupIndex;
			Element node = nLeader.getNode();
			groupLeader = nLeader;
			put(node, nLeader);
		}

		// creates a group led by the given member, indexed by its group index or else its diff index
		static DiffGroup Factory(DiffType nLeader) {
			DiffGroup result = null;
			long id;
			Element node;
			if ( (null != nLeader) && (null != (node = nLeader.getNode()))) {
					// The group index is preferred and the diff index is the fallback; with
					// neither, or without a node, no group is made.
					if (0 <= (id = DiffHelper.getGroupIndex(node)) || 0 <= (id = DiffHelper.getDiffIndex(node, nLeader))) {
    					result = new DiffGroup(id, nLeader);
			    	}
			}
			return result;
		}

		DiffType getLeader(DiffManager diff) {
			Element root = diff.getDocumentRoot();
			Element current;
			// The cached leader stays only while its node is still under the root, or still
			// attached when no root is loaded, and still has a diff index.
			if ( (null == groupLeader)
			  || (null == (current = groupLeader.getNode()))
			  || (null == root ? null == current.getParentNode() : !DiffHelper.isdescendantOf(root, current, true))
			  || (0 > DiffHelper.getDiffIndex(current, groupLeader))
			) {
				groupLeader = null;
				if (!isEmpty()) {
					ArrayList redundant = new ArrayList(size());
					long minIdx = Long.MAX_VALUE;
					long idx;
					DiffType c;
					Map.Entry tmp;
					Iterator it = entrySet().iterator();
					while( it.hasNext() ){
						tmp = (Map.Entry)it.next();
						current = (Element)tmp.getKey();
						c   = (DiffType)tmp.getValue();
						if( (null == current) || (null == c)){
							it.remove();
							continue;
						}
						if( (null == c.getNode())
						  || ((null == root ) ? null == current.getParentNode() : !DiffHelper.isdescendantOf(root, current, true))
						  || (0 > (idx = DiffHelper.getDiffIndex(current, c))) ) {
							// obsolete entry
							redundant.add(current);
							continue;
						}
						// A member whose diff index equals the group index wins at once; otherwise
						// the lowest index leads, so for group 5 with members 7 and 6, 6 leads.
						if (groupIndex == idx) {
							groupLeader = c;
							break;
						}
						if (minIdx > idx) {
							minIdx = idx;
							groupLeader = c;
						}
					}

					// Obsolete members are unregistered only after the iteration, because removing
					// them changes this very map.
					int count = redundant.size();
					while(0 < count--) {
						diff.removeDiffNode((Element)redundant.remove(count));
					}
					if (null != groupLeader) {
						// The new leader is queued only if neither leader map already knows it.
						diff.addNewLeader(groupLeader.getNode(), groupLeader, false);
					}
				}
			}
			return groupLeader;
		}
	}

	public void setIgnoreContentFilter(String filter) {
		// The filter is passed straight to the shared engine and applies to every later diff call.
		if (diffEngine != null)
			diffEngine.setIgnoreContentFilter(filter);
	}

	public void setCharacterCompare(boolean characterCompare) {
		if (diffEngine != null)
			diffEngine.setConfig("CharacterCompare", characterCompare);
	}

	public void setBodyOnly(boolean bodyOnly) {
		this.bodyOnly = bodyOnly;
	}

   private String replaceBodyWrapper(String oldContent, String newContent)
   {
      // Unless body-only mode is on, the old content is returned unchanged.
      if(!bodyOnly)
    	return oldContent;
      
      try
      {
           String tag = "body";
           XmlTagSplitter splitter = new XmlTagSplitter();
           ArrayList<?> splitted = splitter.split(oldContent, tag);
           // Both texts must split into exactly three pieces around the body tag; otherwise null
           // is returned and diff() yields null.
           if(3 != splitted.size())
        	   return null;
           
           String bodyText = splitted.get(1).toString();
           if(null == bodyText)
               return null;
        		   
           splitted = splitter.split(newContent, tag);
           if(3 != splitted.size())
        	   return null;
        		   
           // The new content's outer parts are combined with the old body, so the two sides differ
           // only inside the body.
           return splitted.get(0).toString()
        		+ bodyText
        		+ splitted.get(2).toString();
      }
      catch(SAXException ex)
      { ex.printStackTrace(); }
      catch(IOException ex)
      { ex.printStackTrace(); }
      return null;         
   }
	
	final class DocumentListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			// The state is always reloaded from the kit's current document; the event's own old
			// and new values are not used.
			setDocument(editorKit.getDocument());
		}
	}

}
