package com.dallator.edf.diffmodule.compare.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map keyed by identity that keeps its entries in insertion order. Its views are live, and a run
 * of entries can be moved in the order (see {@link LinkedEntry#moveBefore}), so the order can be
 * kept sorted without building the map again.
 */
public class LinkedIdentityMap extends AbstractMap {

	/**
	 * Keys are compared with ==, not equals. Each key maps to its LinkedEntry.
	 */
	private final IdentityHashMap entries = new IdentityHashMap();

	/**
	 * Neither first nor last: its next entry is the first one, its previous entry the last one.
	 */
	private final LinkedEntry header = new LinkedEntry(null, null);

	/**
	 * Made once; it is a live view of the entries.
	 */
	private Set entrySet;

	public int size() {
		return entries.size();
	}

	public boolean containsKey(Object key) {
		return entries.containsKey(key);
	}

	public Object get(Object key) {
		LinkedEntry entry = (LinkedEntry) entries.get(key);
		return null == entry ? null : entry.value;
	}

	public Object put(Object key, Object value) {
		LinkedEntry entry = (LinkedEntry) entries.get(key);
		if (null != entry) {
			// An existing key keeps its place in the order.
			return entry.setValue(value);
		}
		putEntry(key, value);
		return null;
	}

	/**
	 * Appends a new entry, or sets the value of the entry the key has.
	 * @return the entry of the key
	 */
	public Map.Entry putEntry(Object key, Object value) {
		LinkedEntry entry = (LinkedEntry) entries.get(key);
		if (null == entry) {
			entry = new LinkedEntry(key, value);
			// Linking before header appends the entry at the end.
			entry.linkBetween(header.previous, header);
			entries.put(key, entry);
		} else {
			entry.value = value;
		}
		return entry;
	}

	/**
	 * @return the entry of the key, or null
	 */
	public Map.Entry getEntry(Object key) {
		return (LinkedEntry) entries.get(key);
	}

	public Object remove(Object key) {
		LinkedEntry entry = (LinkedEntry) entries.remove(key);
		if (null == entry) {
			return null;
		}
		entry.unlink();
		return entry.value;
	}

	public void clear() {
		entries.clear();
		// Only the header is relinked; the old entries become unreachable.
		header.next = header.previous = header;
	}

	public Set entrySet() {
		if (null == entrySet) {
			entrySet = new AbstractSet() {
				public int size() {
					return entries.size();
				}

				public Iterator iterator() {
					return new Iterator() {
						private LinkedEntry next = header.next;
						private LinkedEntry last;

						public boolean hasNext() {
							return header != next;
						}

						public Object next() {
							if (header == next) {
								throw new NoSuchElementException();
							}
							last = next;
							next = next.next;
							return last;
						}

						public void remove() {
							if (null == last) {
								throw new IllegalStateException();
							}
							// next was taken before the removal, so iteration goes on after it.
							LinkedIdentityMap.this.remove(last.key);
							last = null;
						}
					};
				}
			};
		}
		return entrySet;
	}

	public class LinkedEntry implements Map.Entry {
		private final Object key;
		private Object value;
		/**
		 * An entry starts linked to itself. This makes header an empty ring.
		 */
		private LinkedEntry previous = this;
		private LinkedEntry next = this;

		LinkedEntry(Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		public Object getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}

		public Object setValue(Object value) {
			Object old = this.value;
			this.value = value;
			return old;
		}

		/**
		 * Moves the run of entries from this one to the last one next to target, keeping their
		 * order: before target when isLeading, else after it. Nothing moves when target is in the
		 * run.
		 */
		public void moveBefore(LinkedEntry target, boolean isLeading) {
			// The last entry is taken before the cut, because the run ends there.
			LinkedEntry last = header.previous;
			// The check is linear in the length of the run.
			for (LinkedEntry e = this; header != e; e = e.next) {
				if (e == target) {
					return;
				}
			}
			// cut the run off the end
			previous.next = header;
			header.previous = previous;
			// For example, in A B C D E, C.moveBefore(A, true) cuts C D E off, leaving A B, and
			// puts them after header. The order becomes C D E A B.
			LinkedEntry before = isLeading ? target.previous : target;
			LinkedEntry after = before.next;
			before.next = this;
			previous = before;
			last.next = after;
			after.previous = last;
		}

		void linkBetween(LinkedEntry before, LinkedEntry after) {
			previous = before;
			next = after;
			before.next = this;
			after.previous = this;
		}

		void unlink() {
			previous.next = next;
			next.previous = previous;
			// The entry is self-linked again, as a new entry is.
			previous = next = this;
		}
	}
}
