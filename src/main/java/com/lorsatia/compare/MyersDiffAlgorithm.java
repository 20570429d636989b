/*
 * Finds the longest run of consecutive equal entries shared by two sequences. It runs a diagonal
 * search and, at each snake it follows, keeps the longest run of matches seen so far. diff keeps
 * the shorter sequence first, swapping and recursing when needed. It fills fp diagonal by
 * diagonal, stopping when the target diagonal reaches the end of the second sequence or when the
 * edit count reaches the first sequence's length. diffSequences sets each sequence's offset and
 * length limit, runs diff on a fresh instance, and copies a nonzero match into a ChangeCounts.
 */
package com.lorsatia.compare;

/**
 * Uses a Myers diff to find the longest matching run between two sequences.
 */
public class MyersDiffAlgorithm implements DiffAlgorithm {

  private Sequence first;
  private Sequence second;
  private int firstLength = 0;
  private int secondLength = 0;
  /**
   * The best-run fields hold 1-based starts. They only increase, except when diff clears them
   * after the search hits its bound, and they are not reset between calls; diffSequences uses a
   * new instance for each call, so they start at 0.
   */
  private int bestStartA = 0;
  private int bestStartB = 0;
  private int bestLength = 0;
  private int comparisons = 0;
  private NodeMatcher context;

  void setContext(NodeMatcher context) {
    this.context = context;
  }

  public String getName() {
    return strings[1];
  }

  public DiffRange diff(Sequence first, Sequence second) {
    DiffRange diffRange = null;
    this.first = first;
    this.second = second;

    // The algorithm only works if the first sequence is shorter than or equal to the second.
    // If not, swap the two sequences and recursively call this method. The swap needs to be
    // reversed before returning the resulting difference range.
    this.firstLength = first.getEffectiveLength();
    this.secondLength = second.getEffectiveLength();
    if (this.firstLength > this.secondLength) {
      // The recursive call runs on this same instance with the sequences swapped, so its starts
      // are swapped back. For example, it reports startA 2 in the original second sequence and
      // startB 5 in the original first, and the swap gives startA 5 and startB 2.
      final DiffRange change = this.diff(second, first);
      if (change == null) {
        throw new RuntimeException(strings[0]);
      }
      diffRange = change;
      int tempStartB = diffRange.getStartB();
      int tempStartA = diffRange.getStartA();
      diffRange.setStartA(tempStartB);
      diffRange.setStartB(tempStartA);
      return diffRange;
    }

    int[] fp;
    int d, k;

    this.comparisons = 0;
    // fp[k + firstLength] holds the furthest y reached on diagonal k = y - x, with -1 for a
    // diagonal not yet reached. k and its neighbours stay within -firstLength to secondLength,
    // which fixes the array size.
    fp = new int[this.firstLength + this.secondLength + 1];
    for ( int i = 0; i < fp.length; i++) {
      fp[i] = -1;
    }
    
    d = -1;
    k = 0;
    
    // Target diagonal: with lengths 2 and 3 the offset is 1, and the search ends once diagonal 1
    // reaches y = 3.
    final int offset = this.secondLength - this.firstLength;
    
    try {
      while ( true) {
        d = d + 1;
        // The loop stops before d reaches the shorter length; a zero-length first sequence stops
        // immediately and reports no run.
        if (d >= this.firstLength) {
          break;
        }
        // Diagonals below the target diagonal, walking upwards.
        k = -d;
        while( k <= offset - 1) {
          // Each diagonal starts from whichever neighbour got further, either one step on from
          // diagonal k-1 or level with diagonal k+1, then follows matching entries.
          fp[k+this.firstLength] = this.followSnake( k, max( fp[k+this.firstLength-1]+1, fp[k+this.firstLength+1]));
          k = k + 1;
        }
        // Diagonals above the target diagonal, walking downwards.
        k = offset + d;
        while( k >= offset + 1) {
          fp[k+this.firstLength] = this.followSnake( k, max( fp[k+this.firstLength-1]+1, fp[k+this.firstLength+1]));
          k = k-1;
        }
        // The target diagonal itself.
        fp[offset+this.firstLength] = this.followSnake( k, max( fp[k+this.firstLength-1]+1, fp[k+this.firstLength+1]));
        if (fp[offset+this.firstLength] == this.secondLength) {
          break;
        }
      }

      // The edit distance reached the length of the shorter sequence: report no common run.
      if( d >= this.firstLength) {
        this.bestStartA = 0;
        this.bestStartB = 0;
        this.bestLength = 0;
      }

      diffRange = new DiffRange();
      // Converts 1-based positions to array indexes; only lengthB carries the run length.
      diffRange.setStartA( this.first.toIndex(this.bestStartA));
      diffRange.setStartB( this.second.toIndex(this.bestStartB));
      diffRange.setLengthB( this.bestLength);
      return diffRange;
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  // takes a diagonal and a starting index in that diagonal.
  
  private int followSnake( final int k, int yi) throws Exception {
    // Positions count the entries already consumed, so the next comparison is at x+1 and y+1. For
    // example, k = 1 and yi = 1 give xi = 0 and compare first[1] with second[2].
    final int startx = yi - k;
    int starty = yi;
    int snakeLength = 0;
    int xi = yi - k;
    
    while(xi < this.firstLength && yi < this.secondLength) {
    	if( compareAt( xi + 1, yi + 1)) {
    		xi = xi + 1;
    		yi = yi + 1;
    		snakeLength = snakeLength + 1;
    	} else {
    	  break;
    	}
    }
    // The three best fields are updated together under the instance lock, and a tie keeps the
    // earlier run.
    synchronized( this) {
      if( snakeLength > bestLength) {
        bestStartA = startx + 1;
        bestStartB = starty + 1;
        bestLength = snakeLength;
      }
    }
    // Returns the furthest y reached, which diff stores for diagonal k.
    return yi;
  }
  
  private static int max(final int a, final int b) {
    return ( b > a) ? b : a;
  }
  
  private boolean compareAt(final int i, final int j) {
     // Delegates to the first sequence's equalsAt, passing both sequences explicitly and counting
     // each comparison.
     final boolean diff1 = first.equalsAt(first, i, second, j, context);
     comparisons ++;
     return diff1;
  }

  static ChangeCounts diffSequences(Sequence seq1, int deleted, Sequence seq2, int inserted, NodeMatcher context,
      ChangeCounts cc) {
    MyersDiffAlgorithm d = new MyersDiffAlgorithm();
    d.setContext(context);

    // A positive count sets the offset and caps the length at the current length; otherwise the
    // offset is cleared and the cap is removed with -1.
    if (deleted > 0) {
      seq1.setOffset(deleted);
      seq1.setOverrideLength(seq1.getLength());
    } else {
      seq1.setOffset(0);
      seq1.setOverrideLength(-1);
    }

    if (inserted > 0) {
      seq2.setOffset(inserted);
      seq2.setOverrideLength(seq2.getLength());
    } else {
      seq2.setOffset(0);
      seq2.setOverrideLength(-1);
    }

    DiffRange d2 = d.diff(seq1, seq2);
    int matchLength = d2.getLengthB();
    // cc changes only when a run was found; otherwise it is returned unchanged.
    if (matchLength > 0) {
      cc.setMoved(matchLength);
      cc.setDeleted(d2.getStartA());
      cc.setInserted(d2.getStartB());
    }
    return cc;
  }
  
  private static final String strings[] = {
    decode(prepare("")),
    decode(prepare(""))
  };

private static char[] prepare(String s) {char[] a = s.toCharArray();if(a.length==1)a[0]^=0x26;return a;}

private static String decode(char[] a){for(int i=0,l=a.length;i<l;i++){a[i]^=new int[]{0x53,0x1f,0x6c,0x4c,0x26}[i%5];}return new String(a).intern();}
}
