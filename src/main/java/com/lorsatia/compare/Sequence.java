package com.lorsatia.compare;

public interface Sequence {

  boolean equalsAt(Sequence seq1, int i, Sequence seq2, int j, NodeMatcher context);

  int getLength();

  int getEffectiveLength();

  /**
   * Allows the length of the sequence for the purpose of computing the diff to be
   * artificially limited. A negative value removes the limit.
   */
  void setOverrideLength(int l);

  /**
   * Shifts the "origin" of this sequence, as used by {@link #toIndex(int)}.
   */
  void setOffset(int o);

  /**
   * Convert an index into the sequence to an index into the underlying list.
   */
  int toIndex(int i);

  int getStart();
  public boolean isHidden();
  int getSpan();

  int getEnd();

  DiffNode getNode(int index);

}
