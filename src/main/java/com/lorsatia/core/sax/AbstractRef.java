/*
 * A position in a tree, kept as target plus index, that can describe paths when the tree is a
 * SaxSourceParser. getPath and resolveKey check the target type first and delegate to describeAll
 * or describeFrom, throwing UnsupportedOperationException for any other tree. Exception texts come
 * from a static messages array filled once at class load.
 */
package com.lorsatia.core.sax;

import com.lorsatia.api.ApiException;
import com.lorsatia.compare.DiffNode;

public abstract class AbstractRef {
	/**
	 * Tree position this ref stands for; NameRef sets it to -1 when built from pool indices
	 * instead of a position.
	 */
	int index;
	
	AbstractTree target;

	public String getTreeName() {
		return target.getName();
	}
	
	public String getPath() {
		if (target instanceof SaxSourceParser)
			return ((SaxSourceParser) target).describeAll();
		else
			throw new UnsupportedOperationException(messages[0]);
	}

	/**
	 * The receiver's own index is not used: the argument must be an AbstractRef, and its
	 * getPosition value is what goes to describeFrom. A non-parser target throws before the node
	 * type is checked.
	 */
	public String resolveKey(DiffNode node) {
		if (target instanceof SaxSourceParser) {
			SaxSourceParser saxSourceParser = (SaxSourceParser) target;
			if (node instanceof AbstractRef) {
				AbstractRef ref = (AbstractRef) node;
				int relativeToNodeIndex = ref.getPosition();
				String absolutePath = saxSourceParser.describeFrom(relativeToNodeIndex);
				return absolutePath;
			} else {
				throw new ApiException(messages[1]);
			}
		} else {
			throw new UnsupportedOperationException(messages[0]);
		}
	}
	
	public int getPosition() {
		return index;
	}	
	
	/**
	 * Shared by every instance; NameRef parsing reads it and, when true, stops after the first
	 * pair.
	 */
	public static boolean strict;
	private static final String[] messages;
	static {
		messages = new String[] {
				decode(xorChars("")), //$NON-NLS-1$
				decode(xorChars(""))}; //$NON-NLS-1$
	}
	
    // String decoding helpers
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x38;
        }
        return c;
    }

    private static String decode(char[] c) {
        // Each char is XORed in place with one of five values picked by i % 5, and the result is
        // interned.
        for (int i = 0, e = c.length; i < e; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char) (c[i] ^ 0x01);
                    break;
                case 1:
                    c[i] = (char) (c[i] ^ 0x60);
                    break;
                case 2:
                    c[i] = (char) (c[i] ^ 0x7B);
                    break;
                case 3:
                    c[i] = (char) (c[i] ^ 0x39);
                    break;
                default:
                    c[i] = (char) (c[i] ^ 0x38);
            }
        }
        return new String(c).intern();
    }

}
