/*
 * A growable stack of primitive ints, stored in an array with a size counter. Callers test
 * hasItems or hasAtLeastTwo before popping or peeking, and toListIterator copies the live entries
 * from bottom to top.
 */
package com.lorsatia.compare;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class IntStack {
	private int[] values;
	private int size = 0;
	
    /** Creates a new instance of IntStack */
    public IntStack() {
    	values = new int[100];
	}
    
    /**
     * The array doubles when full, so pushes cost amortized constant time. With 100 stored values,
     * the 101st push allocates 200 slots and copies the 100 existing values.
     */
    public void push(int i) {
    	if ((size +1) > values.length) {
    		int[] backup = values;
    		values = new int[values.length * 2];
    		System.arraycopy(backup, 0, values, 0, size);
    	}
    	values[size++] = i;
    }
    
    /**
     * Precondition: the stack is not empty. Otherwise the decremented index is negative and the
     * array access throws.
     */
    public int pop() {
    	return values[--size];
    }
    
    public boolean hasItems() {
    	return (size >= 1);
    }
    
    public boolean hasAtLeastTwo() {
    	return (size >= 2);
    }
    
    public int peek() {
    	return values[size-1];
    }
    
    public int peekSecond() {
    	return values[size-2];
    }
    
    public void setTop(int i) {
    	values[size - 1] = i;
    }
    
    public ListIterator toListIterator() {
    		List list = new ArrayList();
    		for (int i = 0; i < size; i++) {
    			list.add(new Integer(values[i]));
    		}
    	return list.listIterator();
    }
    
    
    
}
