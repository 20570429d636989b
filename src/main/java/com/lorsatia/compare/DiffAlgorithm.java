package com.lorsatia.compare;

interface DiffAlgorithm {

  String getName();

  /**
   * Diff two sequences, with the result of the diff being reported as a DiffRange.
   */
  DiffRange diff(Sequence seq1, Sequence seq2);

}
