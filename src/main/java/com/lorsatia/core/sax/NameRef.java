/*
 * A leaf node for one name/value pair, held as two indices, start and end, into the context's
 * rightNodes string pool. Names use an expanded form with the namespace between the leading
 * character and '}' and the local name after it; the accessors split that form and map the
 * namespace to a prefix through the context resolver. parsePairs and parsePairMap split a
 * pair-list value into new refs with index -1. Equality and hashing use only the two indices.
 */
package com.lorsatia.core.sax;

import com.lorsatia.compare.DiffNode;
import com.lorsatia.compare.ElementInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NameRef extends AbstractRef implements ElementInfo {

	NameRef(AbstractTree targetx, int startx, int endx) {
		target = targetx;
		start = startx;
		end = endx;
		index = -1;
	}

	/**
	 * Reads the entry after index through getOffset, so index + 1 must be a valid position in the
	 * target.
	 */
	public NameRef(AbstractTree targetx, int indexx) {
		target = targetx;
		index = indexx;
		start = target.getKey(index);
		end = target.getOffset(index + 1);
	}

	int start;

	int end;

	public String getExpandedName() {
		return target.getContext().rightNodes.stringAt(start); 
	}

	/**
	 * Takes the text from position 1 up to the first '}', so "{urn:a}b" gives "urn:a". Without a
	 * '}', a line goes to standard output and substring with end -1 then throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getNamespaceUri() { 
		String root = getExpandedName();
		if (root.indexOf('}') == -1) {
			System.out.println(messages[1]+root+""); //$NON-NLS-1$
		}
		return root.substring(1, root.indexOf('}')); 
	}

	public String getLocalName() {
		String root = getExpandedName();
		// With no '}', indexOf gives -1, so the whole name is returned.
		return root.substring(root.indexOf('}') + 1);
	}

	public String getPrefix() {
		String ns = getNamespaceUri();
		return target.getContext().resolver.getPrefix(ns, 1);
	}

	public String getQualifiedName() {
		String nsx = getPrefix();
		String ns = ""; //$NON-NLS-1$
		// Only a non-null, non-empty prefix is placed before the local name.
		if (nsx != null && !nsx.equals("")) //$NON-NLS-1$
			ns = nsx+""; //$NON-NLS-1$
		return ns + getLocalName();
	}

	public int getStart() {
		return start;
	}

	public String getValue() {
		return target.getContext().rightNodes.stringAt(end); 
	}

	public int getEnd() {
		return end;
	}

	protected void setStart(String s) {
		// Replaces the constructor's index with the pool index that intern returns for s.
		start = target.getContext().rightNodes.intern(s);
	}

	protected void setEnd(String s) {
		end = target.getContext().rightNodes.intern(s);
	}

	@Override
	public boolean equals(Object obj) { // do not compare the target.
		if (obj == null) return false;
		if (!(obj instanceof NameRef)) return false;
		NameRef nr = (NameRef) obj;
		return start == nr.start && end == nr.end;
	}

	@Override
	public int hashCode() {
		// Agrees with equals because it uses the same two fields; OR collides often, e.g. 4|2 and
		// 6|0 both give 6.
		return start | end;
	}

	@Override
    public String toString() {
    	return getQualifiedName()+""+getValue(); //$NON-NLS-1$
    }

    public boolean isElement() {
		return false;
	}

	public boolean isLeaf() {
		return true;
	}

	public boolean isText() {
		return false;
	}

	public boolean matches(DiffNode other) {
		throw new UnsupportedOperationException(messages[0]);
    }
	
	/**
	 * Works only for the two names held in messages[2] and messages[3]; any other throws. For
	 * p:q="v" r='w' the first '=' is at 3, giving prefix p, local q and value v between the quotes
	 * at 4 and 6; prev becomes 8, skipping the closing quote and one separator, so the next name
	 * is r. A missing closing quote makes apos -1 and substring throws.
	 */
	public Set<NameRef> parsePairs() {
		boolean isSimple = strict;
		String root = getExpandedName();
		if (root.equals(messages[3]) || root.equals(messages[2])) {
			Set<NameRef> map = new HashSet<NameRef>();
			String rawValue = getValue();
			int prev = 0;
			int pos;
			while ((pos = rawValue.indexOf('=', prev)) != -1) {
				String name = rawValue.substring(prev, pos);
				String uri;
				String lname;
				int cpos = name.indexOf(':'); 
				if (cpos == -1) {
					uri = ""; 
					lname = name;
					// Because cpos is -1 here, substring(cpos+1) is the whole name, so strict
					// leaves these values as they were; its effect is the break after the first
					// pair.
					if (isSimple) {
						uri = "";
						lname = name.substring(cpos+1);
					}
				} else {
					uri = name.substring(0, cpos);
					lname = name.substring(cpos+1);
				}
				String ns = target.getContext().resolver.getKey(uri, 1);
				if (ns == null) ns = ""; //$NON-NLS-1$
				final String localName = ""+ ns+ ""+ lname; //$NON-NLS-1$ //$NON-NLS-2$
				char quote = rawValue.charAt(pos + 1);
				int apos = rawValue.indexOf(quote, pos + 2);
				final String value = rawValue.substring(pos + 2, apos);
				// Each pair becomes a new ref with index -1 whose indices come from interning the
				// name and value; the set drops a pair whose indices equal an earlier one.
				NameRef inner = new NameRef(target, 0, 0);
				inner.setStart(localName);
				inner.setEnd(value);
				map.add(inner);
				prev = apos + 2;
				if (isSimple) break;
			}
			return map;
		}

		throw new UnsupportedOperationException(messages[4]);
	}

	/**
	 * Parses like parsePairs but keys by the built name, so a repeated name keeps only its last
	 * value; other names throw with messages[5].
	 */
	public Map<String, NameRef> parsePairMap() {
		boolean isSimple = strict;
		String root = getExpandedName();
		if (root.equals(messages[3]) || root.equals(messages[2])) {
			Map<String, NameRef> map = new HashMap<String, NameRef>();
			String rawValue = getValue();
			int prev = 0;
			int pos;
			while ((pos = rawValue.indexOf('=', prev)) != -1) {
				String name = rawValue.substring(prev, pos);
				String uri;
				String lname;
				int cpos = name.indexOf(':');
				if (cpos == -1) {
					uri = ""; 
					lname = name;
					if (isSimple) {
						uri = "";
						lname = name.substring(cpos+1);
					}
				} else {
					uri = name.substring(0, cpos);
					lname = name.substring(cpos+1);
				}
				String ns = target.getContext().resolver.getKey(uri, 1);
				if (ns == null) ns = ""; //$NON-NLS-1$
				final String localName = ""+ ns+ ""+ lname; //$NON-NLS-1$ //$NON-NLS-2$
				char quote = rawValue.charAt(pos + 1);
				int apos = rawValue.indexOf(quote, pos + 2);
				final String value = rawValue.substring(pos + 2, apos);
				NameRef inner = new NameRef(target, 0, 0);
				inner.setStart(localName);
				inner.setEnd(value);
				(map).put(localName, inner);
				prev = apos + 2;
				if (isSimple) break;
			}
			return map;
		} 

		throw new UnsupportedOperationException(messages[5]);
	}

    // String decoding helpers
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x44;
        }
        return c;
    }

    private static String decode(char[] c) {
        for (int i = 0, e = c.length; i < e; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char) (c[i] ^ 0x1B);
                    break;
                case 1:
                    c[i] = (char) (c[i] ^ 0x3E);
                    break;
                case 2:
                    c[i] = (char) (c[i] ^ 0x60);
                    break;
                case 3:
                    c[i] = (char) (c[i] ^ 0x28);
                    break;
                default:
                    c[i] = (char) (c[i] ^ 0x44);
            }
        }
        return new String(c).intern();
    }

	private static final String[] messages;

	static {
		messages = new String[] {
				decode(xorChars("")), //$NON-NLS-1$
				decode(xorChars("")), //$NON-NLS-1$
				decode(xorChars("")), //$NON-NLS-1$
				decode(xorChars("")), //$NON-NLS-1$
				decode(xorChars("")), //$NON-NLS-1$
				decode(xorChars("")), //$NON-NLS-1$
				};
	}
}
