/*
 * A last-in, first-out list whose top is the last index; pop and peek throw EmptyStackException
 * when it is empty, and the inherited list methods still allow indexed reads.
 */
package com.lorsatia.pipe;

public class Stack extends java.util.ArrayList {
    
    public void push(Object o) {
        this.add(o);
    }
    
    public Object pop() {
        if (this.isEmpty()) {
            throw new java.util.EmptyStackException();
        }
        return this.remove(this.size()-1);
    }
    
    public Object peek() {
        if (this.isEmpty()) {
            throw new java.util.EmptyStackException();
        }
        return this.get(this.size()-1);
        
    }
    
}
