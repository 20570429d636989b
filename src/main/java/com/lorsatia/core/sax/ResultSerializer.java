/*
 * Records the result of comparing two XML sources as entries in the inherited AbstractTree store,
 * and serializes that tree afterwards. Comparison callbacks append names, pairs and marker
 * entries, and each marker points into one of the two SaxSourceParser trees registered through
 * setHandler. writeTo either replays the tree to a SAX ContentHandler through TreeSaxWriter, or
 * prints it through an XmlPrintWriter. When printing, writeContent or writeOuterContent walk the
 * entries recursively and copy attributes and content from the source tree that each marker names.
 * Handlers must be set before any callback that takes a file index. Many branches depend on the
 * shared static AbstractRef.strict and on the tables.options pretty and expanded settings.
 */
package com.lorsatia.core.sax;

import com.lorsatia.api.ApiException;
import com.lorsatia.api.ApiFlags;
import com.lorsatia.api.ErrorListener2;
import com.lorsatia.api.ProcessingException;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.Constants;
import com.lorsatia.compare.DiffNode;
import com.lorsatia.compare.ElementInfo;
import com.lorsatia.compare.Node;
import com.lorsatia.compare.TextNode;
import com.lorsatia.compare.XmlComparator;
import com.lorsatia.compare.XmlPrintWriter;
import com.lorsatia.compare.XmlWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Serializes comparison results to various targets
 */
public class ResultSerializer extends AbstractTree implements XmlWriter {	
    /**
     * Two source trees, indexed by the file argument (0 or 1) of the write methods; a slot stays
     * null until setHandler fills it.
     */
    protected SaxSourceParser [] handlers;
    /**
     * Replaced by each write(Writer) or write(OutputStream) call; writeContent, writeOuterContent
     * and the begin methods need it set before they run.
     */
    protected XmlPrintWriter writer;
    /**
     * False from construction until finish is called; it is passed to TreeSaxWriter and makes
     * writeDeclarations print one extra pair.
     */
    private boolean opened;
	/**
	 * Entry types appended by writeMarker: file 0 gets START_MARK and any other file gets
	 * END_MARK. Readers map END_MARK to handlers[1], and START_MARK to handlers[0] or handlers[1]
	 * depending on AbstractRef.strict.
	 */
	protected final static byte START_MARK = 0x0c;   //12 
	protected final static byte END_MARK = 0x0e;     //14

	// indentation
	private boolean indent = true;

	// serialization
	private boolean omitDecl;

	/**
	 * Computed once at class initialization through toChars and decrypt; methods pick entries by
	 * fixed positions, so reordering the array changes which message or name each call uses.
	 */
	private static final String [] encodedStrings = {
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")), decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")), decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")), decrypt (toChars ("")),
		decrypt (toChars ("")), decrypt (toChars ("")), decrypt (toChars ("")),
		decrypt (toChars ("")), decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")), decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars ("")),
		decrypt (toChars (""))
	};
	
	/**
	 * Two empty handler slots; opened starts false.
	 */
	public ResultSerializer (ComparisonContext context) {
		super (context);
        handlers = new SaxSourceParser [2];
        opened = false;
	}
	
	/**
	 * Only positions 0 and 1 pass the switch. A handler that is not a SaxSourceParser is rejected
	 * with an ApiException; with AbstractRef.strict true, the throw is also reached after storing.
	 */
	public void setHandler (int position, XmlComparator handler) {
		switch (position) {
			case 0 :
			case 1 : break;
			default :
		        throw new ApiException (encodedStrings[20]);
		}
		if (handler instanceof SaxSourceParser) {
			handlers [position] = (SaxSourceParser)handler;
			if (!AbstractRef.strict) return;
		}
		throw new ApiException (encodedStrings[21]);
	}
	
	/**
	 * Only sets opened; it must come before writeTo for the flag to reach the output.
	 */
	public void finish () {
        opened = true;
	}

	public boolean isStartMark (int index) {
		return typeOf (index) == START_MARK;
	}
	
	public boolean isEndMark (int index) {
		return typeOf (index) == END_MARK;
	}
	
	/**
	 * For a marker entry, the stored value is the source-tree index that writeMarker received.
	 */
	public int getSourceIndex (int index) {
		return getValue (index);
	}

	/**
	 * Interning in rightNodes gives the same index for the same name within these tables, so
	 * matchesOffset can later compare names as numbers.
	 */
	public void startTag (String qName) {
		// write out index from label map
		int index = tables.rightNodes.intern (qName);
		writeIndex (index);
	}
		
	/**
	 * The key name depends on the pretty option. In pretty mode a single pair is written, unless
	 * AbstractRef.strict is set, in which case both keys are written for the same index.
	 */
	protected void writeIndex (int index) {
		if (tables.options.isPretty()) {
			super.addPair (tables.rightNodes.intern (encodedStrings[2]), index);
			if (!AbstractRef.strict) return;
		}
		super.addPair (tables.rightNodes.intern (encodedStrings[1]), index);
	}
	
	/**
	 * The mark is set to length() before the append, so it points at the marker entry itself; with
	 * 10 entries, mark 10 is set and the marker becomes entry 10.
	 */
	private void writeMarker (int file, int index) {
		// mark the current position and tag the entry with the marker of the source file
		int position = length();
		setMark (position);
		byte value = (file == 0) ? START_MARK : END_MARK;
		append (index, value);
	}

	/**
	 * Casts to AttributeNode, so any other TextNode type fails with ClassCastException.
	 */
	public void writeItem (TextNode node) {
		writeReference (((AttributeNode)node).getTextIndex());
	}
	
	/**
	 * write a reference entry, closing any mark that is still open
	 * @param index is the index that is referenced
	 */
	protected void writeReference (int index) {
		// setEntry receives length() before the text entry is appended, so the value stored into
		// the open entry equals the new text entry's position; the mark then moves to that text
		// entry.
		int mark = peekMark();		
		if (isOpen (mark)) setEntry (mark, length(), TYPE_OPEN);
		setMark (length());
		append (index, TYPE_TEXT);
	}

	/**
	 * write an attribute list described by the node object
	 * @param file is the source file (0 or 1)
	 * @param node must be an ElementNode
	 */
	public void addAttribute (int file, Node node) {
		// The write happens first; when AbstractRef.strict is true, control still falls through to
		// the throw.
		if (node instanceof ElementNode) {
			writeRange (file, ((ElementNode)node).getPosition());
			if (!AbstractRef.strict) return;
		}
		throw new ApiException (encodedStrings[19]);
	}
		
	/**
	 * Adds the reference of the source entry just after index, then a label tag, then the marker,
	 * and closes, so each range becomes one closed element holding its marker. Pretty mode uses an
	 * empty-named tag, plus the encodedStrings[23] tag under strict.
	 */
	private void writeRange (int file, int index) {
		// write out index for label
        addEntry (handlers [file].getRef (index + 1));
		if (tables.options.isPretty()) {
			startTag ("");
			if (AbstractRef.strict) startTag (encodedStrings[23]);
		} else startTag (encodedStrings[23]);
		writeMarker (file, index);
		closeElement();
	}

	/**
	 * write an attribute described by the node object
	 * @param file is the source file (0 or 1)
	 * @param node must be an ElementNode
	 */
	public void setAttribute (int file, Node node) {
		if (node instanceof ElementNode) {
			writeEndRange (file, ((ElementNode)node).getPosition());
			if (!AbstractRef.strict) return;
		}
		throw new ApiException (encodedStrings[18]);
	}
	
	/**
	 * Same layout as writeRange, with encodedStrings[28] as the label.
	 */
	protected void writeEndRange (int file, int index) {
		// write out index for value 
		addEntry (handlers [file].getRef (index + 1));
		if (tables.options.isPretty()) {
			startTag ("");
			if (AbstractRef.strict) startTag (encodedStrings[28]);
		} else startTag (encodedStrings[28]);
		writeMarker (file, index);
		closeElement();
	}

	/**
	 * Only AbstractRef nodes carry the position that writeMixedRange needs.
	 */
	public void writeNode (int file, DiffNode node) {
		if (node instanceof AbstractRef) {
			writeMixedRange (file, ((AbstractRef)node).getPosition());
			if (!AbstractRef.strict) return;
		}
		throw new ApiException (encodedStrings[34]);
	}

	/**
	 * A text position becomes a single text reference entry with no element around it. Under
	 * AbstractRef.strict it falls through and the element form is written as well.
	 */
	protected void writeMixedRange (int file, int index) {
		if (handlers [file].isText (index)) {
			writeReference (handlers [file].getCode (index));
			if (!AbstractRef.strict) return;
		}
        addEntry (handlers [file].getRef (index + 1));
		writeMarker (file, index);
		closeElement();
	}
	
	/**
	 * Both sides must be AbstractRef, otherwise an ApiException is thrown.
	 */
	public void compareNodes (DiffNode nodeA, DiffNode nodeB) {
		if (nodeA instanceof AbstractRef &&
			nodeB instanceof AbstractRef) {
				writeDiffRange (((AbstractRef)nodeA).getPosition(),
								((AbstractRef)nodeB).getPosition());
				if (!AbstractRef.strict) return;
		}
		throw new ApiException (encodedStrings[41]);
	}
	
	/**
	 * Pretty mode wraps each text side in two nested named elements holding its reference. A
	 * non-text side A goes through writeEndRange and a non-text side B through writeRange.
	 * Non-pretty mode writes one encodedStrings[24] element containing side A, then side B.
	 */
	protected void writeDiffRange (int indexA, int indexB) {
		boolean flag = AbstractRef.strict;
		if (tables.options.isPretty()) {
			if (handlers [0].isText (indexA)) {
				addName (encodedStrings[8]);
				startTag ("");
				addName (encodedStrings[3]);
				startTag ("");
				writeReference (handlers [0].getCode (indexA));
				closeElement(); 
				closeElement();
				if (flag) writeEndRange (0, indexA);
			} else writeEndRange (0, indexA);
			if (handlers [1].isText (indexB)) {
				addName (encodedStrings[8]);
				startTag ("");
				addName (encodedStrings[3]);
				startTag ("");
				writeReference (handlers [1].getCode (indexB));
				closeElement(); 
				closeElement();
				if (!flag) return;
			}
			writeRange (1, indexB);
			if (!flag) return;
		}
		addName (encodedStrings[24]);
		first : {
			// An index of -1 means side A is absent; closeGroup replaces its content.
			if (indexA == -1) {
				closeGroup (indexA);
				if (!flag) break first;
			}
			if (handlers [0].isText (indexA)) {
				writeReference (handlers [0].getCode (indexA));
				if (flag) writeEndRange (0, indexA);
			} else writeEndRange (0, indexA);
		}
		
		// When side B is absent, the outer element is closed right after closeGroup.
		if (indexB == -1) {
			closeGroup (indexA);
			if (!flag) {
				closeElement();
				return;
			}
		}
		if (handlers [1].isText (indexB)) {
			writeReference (handlers [1].getCode (indexB));
			if (flag) writeRange (1, indexB);
		} else writeRange (1, indexB);
		closeElement();
	}
	
	/**
	 * A null node becomes -1, which writeSpanRange treats as an absent side.
	 */
	public void writeItemPair (TextNode nodeA, TextNode nodeB) {
		writeSpanRange ((nodeA == null) ? -1 : ((AttributeNode)nodeA).getTextIndex(),
					    (nodeB == null) ? -1 : ((AttributeNode)nodeB).getTextIndex());
	}

	/**
	 * Pretty mode with both sides absent writes nothing. Otherwise the opening tag is
	 * encodedStrings[6] when both sides exist and empty-named when only one does, and each present
	 * side gets its own encodedStrings[3] child holding its reference. Non-pretty mode always
	 * writes an encodedStrings[4] wrapper with children [7] and [5]. For example, indexA 3 and
	 * indexB -1 give [4]{[7]{ref 3}, [5]{}}.
	 */
	protected void writeSpanRange (int indexA, int indexB) {
		boolean flag = AbstractRef.strict;
		if (tables.options.isPretty()) {
			if ((indexA < 0) && (indexB < 0)) return;
			addName (encodedStrings[8]);
			tag : {
				if ((indexA >= 0) && (indexB >= 0)) {
					startTag (encodedStrings[6]);
					if (!flag) break tag;
				}
				if (indexA >= 0) {
					startTag ("");
					if (!flag) break tag;
				}
				if (indexB >= 0) startTag ("");
			}
			if (indexA >= 0) {
				addName (encodedStrings[3]);
				startTag ("");
				writeReference (indexA);
				closeElement();
			}
			if (indexB >= 0) {
				addName (encodedStrings[3]);
				startTag ("");
				writeReference (indexB);
				closeElement();
			}
			closeElement();
			if (!flag) return;
		}
		addName (encodedStrings[4]);
		addName (encodedStrings[7]);
		if (indexA >= 0) writeReference (indexA);
		closeElement();
		addName (encodedStrings[5]);
		if (indexB >= 0) writeReference (indexB);
		closeElement();
		closeElement();
	}
	
	/**
	 * insert an attribute described by the node object
	 * @param file is the source file (0 or 1)
	 * @param node must be an ElementNode
	 */
	public void insertAttribute (int file, Node node) {
		if (node instanceof ElementNode) {
			writeStartRange (file, ((ElementNode)node).getPosition());
			if (!AbstractRef.strict) return;
		}
		throw new ApiException (encodedStrings[0]);
	}
	
	/**
	 * The label is encodedStrings[29] in pretty mode and [32] otherwise. The expanded option
	 * writes a marker and closes; otherwise, once the handler reports it has finished, an
	 * attribute keyed encodedStrings[33] on the source element is copied as a pair.
	 */
	protected void writeStartRange (int file, int index) {
		boolean flag = AbstractRef.strict;
		SaxSourceParser handler = handlers [file];
		// write out index for label
        addEntry (handler.getRef (index + 1));
		if (tables.options.isPretty()) {
			startTag (encodedStrings[29]);
			if (flag) startTag (encodedStrings[32]);
		} else startTag (encodedStrings[32]);
		if (tables.options.isExpanded()) {
			writeMarker (file, index);
			if (!flag) {
				closeElement();
				return;
			}
		}
		if (handler.isFinished()) {
			// findIndex gives -1 when the source element lacks that attribute, and then no pair is
			// added.
			int attribute = handler.findIndex (index, tables.rightNodes.intern (encodedStrings[33]));
			if (attribute != -1) addPair (tables.rightNodes.intern (encodedStrings[33]), attribute);
		}
		closeElement();
	}

	/**
	 * Scans the value entries after id+1 and stops at the first non-value entry. Without strict,
	 * it is true only when a key equals the interned encodedStrings[1] and the following entry's
	 * offset equals index. Under strict it returns the low bit of the first key.
	 */
	protected boolean hasNextMatch (int id, int index) {
		// look through the value entries after the element for a key and offset that match
		boolean flag = AbstractRef.strict;
		int key;
		if (hasChildren (id + 1)) {
			int position = id + 2;
			do {
				if (!isValue (position)) break;
				key = getKey (position);
				if (flag) return (key & 1) != 0;
				if ((key == tables.rightNodes.intern (encodedStrings[1])) && (getOffset (position + 1) == index)) return true;
				position = nextIndex (position);
			} while (!flag);
		}
		// Falls back to key 0, so the result here is always false.
		key = 0;
		return (key & 1) != 0;
	}
		
	/**
	 * False when the entry after the element is single or the element is blank. Otherwise it looks
	 * at the entry following the header (endOf(index + 1)); if that entry is a marker, the
	 * referenced source element decides through hasChildren.
	 */
	public boolean hasAttributes (int index) {
		boolean result = false;
		if (isSingle (index + 1)) return false;
		
		if (isBlank (index)) return false;

		index = endOf (index + 1);
		
		// a marker refers to the attributes held by one of the source trees
		if (isStartMark (index) ||
			isEndMark (index)) {
			SaxSourceParser handler = (isStartMark (index)) ? handlers [AbstractRef.strict ? 1 : 0] : handlers [1];
			result = handler.hasChildren (getSourceIndex (index) + 1);
		}
		return result;
	}
	
	/**
	 * Skips an open header, then walks entries by nextIndex. Without strict, value entries that
	 * are not last are skipped, and a last value entry means no content. The first non-value entry
	 * decides: a plain entry means content, a marker defers to isEmptyRange of its source tree.
	 */
	public boolean hasContent (int index) {
		boolean flag = AbstractRef.strict;
		if (isOpen (index)) ++index;
		if (isSingle (index)) return false;
		iterate : while (true) {
			index = nextIndex (index);
			boolean stop = isSingle (index);
			do {
				if (!stop && isValue (index)) continue iterate;
				stop = isValue (index);
			} while (flag);
			if (stop) return false;
			if (!isStartMark (index) &&
				!isEndMark (index)) return true;
			SaxSourceParser handler = (isStartMark (index)) ? handlers [flag ? 1 : 0] : handlers [1];
			return handler.isEmptyRange (getSourceIndex (index) + 1);
		}
	}
	
	/**
	 * Prints the element at index and recurses into its children. The four interned names used to
	 * recognise label pairs depend on the pretty option. An element matching encodedStrings[24] is
	 * printed as a two-part wrapper through writeWrapped instead of the normal path.
	 */
	protected void writeContent (int index) {
		boolean flag = AbstractRef.strict;
		int indexName1;
		int indexValue1;
		int indexValue2;
		int indexValue3;
		keys : {
			if (tables.options.isPretty()) {
				indexName1 = tables.rightNodes.intern (encodedStrings[2]);
				indexValue1 = tables.rightNodes.intern ("");
				indexValue2 = tables.rightNodes.intern ("");
				indexValue3 = tables.rightNodes.intern (encodedStrings[29]);
				if (!flag) break keys;
			}
			indexName1 = tables.rightNodes.intern (encodedStrings[1]);
			indexValue1 = tables.rightNodes.intern (encodedStrings[23]);
			indexValue2 = tables.rightNodes.intern (encodedStrings[28]);
			indexValue3 = tables.rightNodes.intern (encodedStrings[32]);
		}
		int next = index + 1;
		getRef (next);
		String name = getElement (index).getValue();
		if (matches (index, tables.leftNodes.intern (encodedStrings[24]))) {
			writer.printText (name);
			writeWrapped (next);
			writer.printRaw (name);
			return;
		}
		boolean content = hasContent (next);
		boolean interleaved = hasChildren (next);
		// start printed output for element
		writer.printTextInline (name);
		// next equals 1 only for the root entry 0, so namespace declarations and the pretty-mode
		// pairs are printed once, on the outermost element.
		if (next == 1) {
			writeDeclarations();
			if (tables.options.isPretty()) {
				writer.printPair (encodedStrings[31], encodedStrings[25]);
				if (tables.options.isExpanded()) {
					writer.printPair (encodedStrings[27], encodedStrings[30]);
					if (flag) writer.printPair (encodedStrings[27], encodedStrings[26]);
				} else writer.printPair (encodedStrings[27], encodedStrings[26]);
			}
		}
		// write the attributes of the element
		if (interleaved) {
			boolean matched = false;
			next++;
			ElementInfo info = (ElementInfo)getItem (next);
			writer.printPair (info.getQualifiedName(), info.getValue());
			// matched is true when the first attribute is a label pair whose value is one of the
			// label names; indexValue3 counts only with the expanded option.
			if (matchesName (next, indexName1)) {
				matched = matchesOffset (next + 1, indexValue1) ||
						matchesOffset (next + 1, indexValue2) ||
						tables.options.isExpanded() && matchesOffset (next + 1, indexValue3);
			}
			boolean single = isSingle (next);
			boolean value;
			while (true) {
				if (!single) {
					value = isValue (next);
					if (flag) break;
					if (value) {
						next = nextIndex (next);
						if (isValue (next)) {
							ElementInfo item = (ElementInfo)getItem (next);
							writer.printPair (item.getQualifiedName(), item.getValue());
						}
						single = isSingle (next);
						if (!flag) continue;
					}
				}
				value = matched;
				break;
			}
			// Attributes from the referenced source element are copied only after a label pair
			// matched. They are read from offset+2 onward while entries stay values, until a
			// single entry ends the list.
			if (value && (isStartMark (next) || isEndMark (next))) {
				SaxSourceParser handler;
				if (isStartMark (next)) {
					handler = handlers [0];
					if (flag) handler = handlers [1];
				} else handler = handlers [1];
				int offset = getSourceIndex (next);
				if (handler.hasChildren (offset + 1)) {
					int position = offset + 2;
					boolean last;
					do {
						ElementInfo item = (ElementInfo)handler.getItem (position);
						writer.printPair (item.getQualifiedName(), item.getValue());
						last = handler.isSingle (position);
						if (!last) position = handler.nextIndex (position);
					} while (!last && handler.isValue (position));
				}
			}
		}
		// Children are printed only when hasContent found some. Markers replay their source range
		// through emit or printEscaped, open entries recurse, and text of 100 characters or more
		// goes through printTag while shorter text is escaped; a 120-character text, for example,
		// uses printTag.
		if (content) {
			writer.printLineEnd();
			if (!flag) {
				boolean done = false;
				int child = endOf (index + 1);
				while (true) {
					if (!done) {
						item : {
							if (isStartMark (child) || isEndMark (child)) {
								SaxSourceParser handler;
								if (isStartMark (child)) {
									handler = handlers [0];
									if (flag) handler = handlers [1];
								} else handler = handlers [1];
								int position = getSourceIndex (child);
								int state;
								if (handler.isEmptyRange (position + 1)) {
									position = handler.endOf (position + 1);
									state = 0;
								} else state = 1;
								while (true) {
									if (state != 0) {
										if (!flag) {
											if (flag) break;
											break item;
										}
									} else {
										emit : {
											if (handler.isOpen (position)) {
												handler.emit (writer, position);
												if (!flag) break emit;
											}
											if (handler.isText (position)) {
												writer.printEscaped (handler.getCodeString (position));
											}
										}
										done = handler.isSingle (position);
									}
									if (!done) position = handler.endOf (position);
									if (done) {
										state = 1;
										continue;
									}
									state = 0;
								}
							}
							if (isOpen (child)) {
								writeContent (child);
								if (!flag) break item;
							}
							if (isText (child)) {
								String text = getCodeString (child);
								if (text.length() >= 100) {
									writer.printTag (text);
									if (flag) writer.printEscaped (text);
								} else writer.printEscaped (text);
							}
						}
						done = isSingle (child);
						if (done) continue;
						child = nextIndex (child);
						if (flag) break;
						if (!flag) continue;
					}
					// close wrapped branch
					writer.printRaw (name);
					break;
				}
				// When ApiFlags.enabled is set, this sets the static AbstractRef.strict to true
				// after a non-strict pass, which changes later branches in every instance.
				if (ApiFlags.enabled) AbstractRef.strict = !flag;
				return;
			}
		}
		// finish printed output for element
		writer.printTextEnd();
	}

	/**
	 * Prints the resolver's default key under encodedStrings[35] when it is non-null, and a fixed
	 * pair when opened is set. Each entry maps a URI (key) to a prefix (value); a prefixed
	 * declaration is printed for every URI except the two excluded strings. Under strict, the loop
	 * stops after the first entry.
	 */
	private void writeDeclarations() {
		boolean flag = AbstractRef.strict;
		String name = tables.resolver.getDefaultKey();
		if (name != null) writer.printPair (encodedStrings[35], name);
		if (opened) writer.printPair (encodedStrings[37], encodedStrings[36]);
		for (Map.Entry entry : (Set<Map.Entry>)tables.resolver.entrySet()) {
			String prefix = (String)entry.getValue();
			String uri = (String)entry.getKey();
			if (!(uri.equals (encodedStrings[39]) || (uri.equals (encodedStrings[36])))) {
				writer.printPair (encodedStrings[38] + prefix, uri);
			}
			if (flag) break;
		}
	}

	/**
	 * Prints the element at index like writeContent, but without wrapper handling, and an element
	 * whose next entry is single becomes an empty tag. Attributes copied from marker sources skip
	 * the pair whose name equals indexName, the label key.
	 */
	private void writeOuterContent (int index) {
		boolean flag = AbstractRef.strict;
		int indexName;
		if (tables.options.isPretty()) {
			indexName = tables.rightNodes.intern (encodedStrings[2]);
			if (flag) indexName = tables.rightNodes.intern (encodedStrings[1]);
		} else indexName = tables.rightNodes.intern (encodedStrings[1]);
		
		boolean ready = false;
		int next = index + 1;
		getRef (next);
		String name = getElement (index).getValue();
		if (isSingle (next)) {
			writer.printTextWithEnd (name);
			return;
		}
		boolean interleaved = hasChildren (next);
		// An element with no own children can still have attributes through a marker, so
		// hasAttributes is asked as well.
		if (!interleaved) interleaved = hasAttributes (index);
		boolean content = hasContent (next);

		writer.printTextInline (name);
		if (next == 1) {
			writeDeclarations();
		}

		if (interleaved) {
			// loop through the attributes of the element
			next++;
			while (true) {
				boolean value;
				if (!ready) {
					value = isValue (next);
					if (!flag) {
						if (value) {
							ElementInfo info = (ElementInfo)getItem (next);
							writer.printPair (info.getQualifiedName(), info.getValue());
							ready = isSingle (next);
							if (!ready) next = nextIndex (next);
							if (!flag) continue;
						}
						value = isValue (next);
					}
				} else value = isValue (next);
				// A value entry still current after the attribute walk means the element holds
				// only attributes, so the tag is ended and the method returns.
				if (value) {
					writer.printTextEnd();
					return;
				}
				if (!isStartMark (next) && !isEndMark (next)) break;
				SaxSourceParser handler;
				if (isStartMark (next)) {
					handler = handlers [0];
					if (flag) handler = handlers [1];
				} else handler = handlers [1];
				int offset = getSourceIndex (next);
				if (handler.hasChildren (offset + 1)) {
					int position = offset + 2;
					do {
						if (!handler.matchesName (position, indexName)) {
							ElementInfo info = (ElementInfo)handler.getItem (position);
							writer.printPair (info.getQualifiedName(), info.getValue());
						}
						ready = handler.isSingle (position);
						if (!ready) position = handler.nextIndex (position);
					} while (!ready && handler.isValue (position));
				}
				break;
			}
		}
		// The child loop chooses a state per entry: 2 for plain entries; 1 with handlers[0] for a
		// START_MARK when not strict; 0 to switch to handlers[1] first. After the last child, the
		// element's closing name is printed.
		if (content) {
			writer.printLineEnd();
			if (!flag) {
				while (true) {
					SaxSourceParser handler = null;
					int state;
					if (!isStartMark (next) && !isEndMark (next)) {
						state = 2;
					} else if (isStartMark (next)) {
						handler = handlers [0];
						if (flag) state = 0;
						else state = 1;
					} else state = 0;
					select : while (true) {
						switch (state) {
							case 0 :
								handler = handlers [1];
								state = 1;
								continue;
							case 1 : {
								int position = getSourceIndex (next);
								int step;
								// An empty source range is first advanced with endOf before
								// emitting; a non-empty one emits nothing here.
								if (handler.isEmptyRange (position + 1)) {
									position = handler.endOf (position + 1);
									step = 0;
								} else step = 1;
								while (true) {
									if (step != 0) {
										if (!flag) {
											if (flag) {
												state = 2;
												continue select;
											}
											break;
										}
									} else {
										emit : {
											if (handler.isOpen (position)) {
												handler.emit (writer, position);
												if (!flag) break emit;
											}
											if (handler.isText (position)) {
												writer.printEscaped (handler.getCodeString (position));
											}
										}
										ready = handler.isSingle (position);
									}
									if (!ready) position = handler.endOf (position);
									if (ready) {
										step = 1;
										continue;
									}
									step = 0;
								}
								break;
							}
							default :
								if (isOpen (next)) {
									writeOuterContent (next);
									if (!flag) break;
								}
								if (isText (next)) {
									String code = getCodeString (next);
									// The same 100-character threshold as in writeContent picks
									// printTag over printEscaped.
									if (code.length() >= 100) {
										writer.printTag (code);
										if (!flag) break;
									}
									writer.printEscaped (code);
								}
								break;
						}
						ready = isSingle (next);
						if (!ready) next = nextIndex (next);
						if (!ready) break;
						writer.printRaw (name);
						if (!flag) return;
						state = 0;
					}
				}
			}
		}
		writer.printTextEnd();
	}
		
	/**
	 * Prints the two children after the wrapper header, under FIRST_WRAPPER and then
	 * SECOND_WRAPPER. A deleted child becomes an empty tag, a text child is escaped, and any other
	 * child recurses through writeContent. The second child is found with nextIndex from the
	 * first.
	 */
	private void writeWrapped (int next) {
		boolean flag = AbstractRef.strict;
		next++;
		String code = Constants.FIRST_WRAPPER;
		first : {
			if (isDeleted (next)) {
				writer.printTextWithEnd (code);
				if (!flag) break first;
			}
			writer.printText (code);
			if (isText (next)) {
				writer.printEscaped (getCodeString (next));
				if (flag) writeContent (next);
			} else writeContent (next);
			writer.printRaw (code);
		}
		int second = nextIndex (next);
		code = Constants.SECOND_WRAPPER;
		if (isDeleted (second)) {
			writer.printTextWithEnd (code);
			if (!flag) return;
		}
		writer.printText (code);
		if (isText (second)) {
			writer.printEscaped (getCodeString (second));
			if (flag) writeContent (second);
		} else writeContent (second);
		writer.printRaw (code);
	}
	
	/**
	 * Read only by beginOutputAlt.
	 */
	public void setIndent (boolean indent) {
		this.indent = indent;
	}
		
	private boolean isIndent () {
		return indent;
	}
	
	/**
	 * Passes handler names in the order 0, 1; beginOutputAlt passes them as 1, 0 along with the
	 * indent flag.
	 */
	private void beginOutput() {
		writer.printFlag (true);
		writer.printPreamble();
		writer.printAttribute (handlers [0].getName(), handlers [1].getName());
	}
	
	private void beginOutputAlt() {
		boolean indent = isIndent();
		writer.printFlag (true);
		writer.printPreamble();
		writer.printElement (indent, handlers [1].getName(), handlers [0].getName());
	}

	/**
	 * Stores omitDecl; when it is true, write takes the beginOutput and writeContent path.
	 */
	public void setPrettyPrint (boolean omitDecl) {
		this.omitDecl = omitDecl;
	}

	private boolean isOmitDecl () {
		return omitDecl;
	}

	/**
	 * Builds a new print writer around the caller's Writer and flushes without closing it, since
	 * the caller owns it.
	 */
	private void write (Writer out) {
		writer = new XmlPrintWriter (tables, out);
		if (isOmitDecl()) {
			beginOutput();
			writeContent (0);
			if (AbstractRef.strict) {
				beginOutputAlt();
				writeOuterContent (0);
			}
		} else {
			beginOutputAlt();
			writeOuterContent (0);
		}
		writer.println();
		writer.flush();
	}

	/**
	 * An encoding the print writer cannot use becomes an ApiException instead of a checked
	 * exception.
	 */
	private void write (OutputStream stream) {
		try {
			writer = new XmlPrintWriter (tables, stream);
		} catch (UnsupportedEncodingException e) {
			throw new ApiException (encodedStrings[40]);
		}
		if (isOmitDecl()) {
			beginOutput();
			writeContent (0);
			if (AbstractRef.strict) {
				beginOutputAlt();
				writeOuterContent (0);
			}
		} else {
			beginOutputAlt();
			writeOuterContent (0);
		}
		writer.println();
		writer.flush();
	}

	/**
	 * Dispatches on the result type: a SAXResult is replayed through TreeSaxWriter; a StreamResult
	 * is tried by writer, then output stream, then systemId; any other type is an error. Each
	 * ProcessingException is given to listener.error before it is thrown.
	 */
	public void writeTo (Result result, ErrorListener2 listener) throws ProcessingException {
		boolean flag = AbstractRef.strict;
		if (result instanceof SAXResult) {
			ContentHandler handler = ((SAXResult)result).getHandler();
			if (handler == null) {
				throw new ApiException (encodedStrings[10]);
			}
			TreeSaxWriter emitter = new TreeSaxWriter (tables);
			emitter.setContentHandler (handler);
			try {
				emitter.write (this, opened);
			} catch (SAXException e) {
				try {
					// initCause throws IllegalStateException when a cause is already set, so that
					// case is ignored and the original exception is kept.
					e.initCause (e.getException());
				} catch (IllegalStateException ignored) {}
				ProcessingException error = new ProcessingException (encodedStrings[9], e);
				listener.error (error);
				throw error;
			}
			if (!flag) return;
		}
		if (result instanceof StreamResult) {
			StreamResult streamResult = (StreamResult)result;
			target : {
				if (streamResult.getWriter() != null) {
					write (streamResult.getWriter());
					if (!flag) break target;
				}
				if (streamResult.getOutputStream() != null) {
					write (streamResult.getOutputStream());
					if (!flag) break target;
				}
				if (streamResult.getSystemId() != null) {
					String systemId = streamResult.getSystemId();
					// System ids starting with either of these two prefixes are rejected before
					// any file is opened.
					if (systemId.startsWith (encodedStrings[17]) || systemId.startsWith (encodedStrings[16])) {
						ProcessingException error = new ProcessingException (new StringBuffer().append (encodedStrings[11]).append (systemId).toString());
						listener.error (error);
						throw error;
					}
					// This prefix is removed by length: 7 characters where the separator is '/',
					// otherwise 8.
					if (systemId.startsWith (encodedStrings[14])) {
						systemId = systemId.substring (File.separatorChar == '/' ? 7 : 8);
					}
					try {
						// The file stream is opened here, so it is closed through writer.close();
						// a writer or stream supplied by the caller is left open.
						write (new FileOutputStream (systemId));
						writer.close();
					} catch (FileNotFoundException e) {
						ProcessingException error = new ProcessingException (new StringBuffer().append (encodedStrings[15]).append (systemId).toString());
						listener.error (error);
						throw error;
					}
					if (!flag) break target;
				}
				// Reached when the StreamResult has no writer, no output stream and no system id.
				ProcessingException error = new ProcessingException (encodedStrings[13]);
				listener.error (error);
				throw error;
			}
			if (!flag) return;
		}
		ProcessingException error = new ProcessingException (new StringBuffer().append (encodedStrings[12]).append (result.getClass().getName()).toString());
		listener.error (error);
		throw error;
	}

	/**
	 * Accepts only 0 or 1, and returns null for a slot that setHandler never filled.
	 */
	public SaxSourceParser getHandler (int position) {
		if (position != 0 && position != 1) {
			throw new ApiException (encodedStrings[22]);
		}
		return handlers [position];
	}
	
	/**
	 * Only a one-character input is XORed with 40 here; longer inputs come back as their plain
	 * char arrays.
	 */
	private static char [] toChars (String encrypted) {
		// a single character is masked on its own
		char [] chars = encrypted.toCharArray();
		if (chars.length == 1) {
			char c = (char)chars [0];
			chars [0] = (char)(c ^ (char)40);
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by i % 5 from five fixed values (at i 7 the
	 * remainder is 2, giving 101), then interns the result so equal strings share one instance.
	 */
	private static String decrypt (char [] in) {
		for (int i = 0; in.length > i; i += 1) {
			char a = in [i];
			char b = (char)(i % 5);
			in [i] = ((char)(a ^ ((b==0)?(char)111:((b==1)?(char)92:((b==2)?(char)101:((b==3)?(char)85:(char)40))))));
		}
		return (new String (in)).intern();
	}
}
