/*
 * Calls diffSequences on Names, a plain sequence of strings, and checks what it records in
 * ChangeCounts for the longest common run. The offsets start each range part way into its list,
 * and a failure in equalsAt must reach the caller as the cause of a RuntimeException.
 */
package com.lorsatia.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MyersDiffAlgorithmTest {

  /** A sequence of names, indexed the way DiffSequence is (1-based, shifted by the offset). */
  private static class Names implements Sequence {
    private final String[] items;
    private int offset = 0;
    /**
     * Negative means no override; setOverrideLength with a value of 0 or more replaces getLength
     * in getEffectiveLength.
     */
    private int override = -1;
    Names(String... items) { this.items = items; }
    public boolean equalsAt(Sequence s1, int i, Sequence s2, int j, NodeMatcher context) {
      return ((Names) s1).items[s1.toIndex(i)].equals(((Names) s2).items[s2.toIndex(j)]);
    }
    /**
     * Items before the offset are not counted: 5 items with offset 2 give 3.
     */
    public int getLength() { return items.length - offset; }
    public int getEffectiveLength() { return override < 0 ? getLength() : override; }
    public void setOverrideLength(int l) { override = l; }
    public void setOffset(int o) { offset = o; }
    /**
     * Positions are 1-based past the offset: offset 2 and i = 1 give array index 2.
     */
    public int toIndex(int i) { return i + offset - 1; }
    public int getStart() { return 0; }
    public boolean isHidden() { return false; }
    public int getSpan() { return items.length; }
    public int getEnd() { return items.length; }
    public DiffNode getNode(int index) { return null; }
  }

  @Test
  public void longestCommonRunIsFoundOnEitherSide() {
    ChangeCounts cc = MyersDiffAlgorithm.diffSequences(new Names("a", "b", "c", "d"), 0,
        new Names("x", "b", "c", "y", "z"), 0, null, new ChangeCounts());
    // Here the run b, c has length 2 and starts at list position 1 on both sides, the values read
    // back from getMoved, getDeleted and getInserted.
    assertEquals(2, cc.getMoved());
    assertEquals(1, cc.getDeleted());
    assertEquals(1, cc.getInserted());

    // the longer sequence first: the run's starts come back on their own sides
    cc = MyersDiffAlgorithm.diffSequences(new Names("p", "q", "r", "b", "c"), 0,
        new Names("b", "c", "s"), 0, null, new ChangeCounts());
    assertEquals(2, cc.getMoved());
    assertEquals(3, cc.getDeleted());
    assertEquals(0, cc.getInserted());

    // ranges that start inside their lists: the starts are list positions
    cc = MyersDiffAlgorithm.diffSequences(new Names("z", "a", "b"), 1,
        new Names("w", "v", "b", "a", "b"), 2, null, new ChangeCounts());
    // Offset 1 leaves a, b and offset 2 leaves b, a, b; the run a, b starts at position 1 in the
    // first list and 3 in the second.
    assertEquals(2, cc.getMoved());
    assertEquals(1, cc.getDeleted());
    assertEquals(3, cc.getInserted());

    // nothing in common: no run is reported
    cc = MyersDiffAlgorithm.diffSequences(new Names("a", "b"), 0, new Names("c", "d"), 0, null, new ChangeCounts());
    assertEquals(0, cc.getMoved());
  }

  @Test
  public void aFailureWhileComparingReachesTheCaller() {
    Names failing = new Names("a") {
      public boolean equalsAt(Sequence s1, int i, Sequence s2, int j, NodeMatcher context) {
        throw new IllegalStateException("cannot compare");
      }
    };
    try {
      MyersDiffAlgorithm.diffSequences(failing, 0, new Names("a"), 0, null, new ChangeCounts());
      fail("no exception");
    } catch (RuntimeException e) {
      assertEquals("cannot compare", e.getCause().getMessage());
    }
  }
}
