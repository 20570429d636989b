package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.dx2.Delta;

import org.xml.sax.SAXException;

/**
 * Finds clusters of 'orphaned' unchanged words between changes and marks them
 * as modified so that the surrounding region is output as a single change.
 * <p>
 * Only clusters which are no longer than a maximum length, and which represent
 * no more than a certain percentage of nearby words, are modified. Both are
 * configurable
 * 
 */
public final class OrphanedWordOutfilter extends WordBufferingFilter {
    
    /**
     * The default number of orphaned words up to which an orphaned cluster is
     * marked as modified.
     */
    public static final int DEFAULT_ORPHANED_WORD_LIMIT = 2;
    
    /**
     * The default percentage of nearby words of which orphaned should be less
     * than for fixing.
     */
    public static final int DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE = 20;


    protected int orphanedLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
    protected int orphanedThresholdPercentage = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;

    private boolean debugEnabled = false;

    /**
     * The boolean passed to WordBufferingFilter turns on buffering; processBuffer needs the whole
     * word sequence to look both back and forward.
     */
    public OrphanedWordOutfilter() {
        // needs to perform buffering...
        super(true);
    }
    
  /**
   * Takes in a buffered word sequence and iterates through this looking for
   * unchanged elements. Then determines if these unchanged elements qualify as
   * orphaned words. If so, marks them as modified, so that rather than wholly
   * unchanged elements, these are marked as also being changes.
   */
  protected void processBuffer() {
      if (super.bufferSize() == 0) {
          return;
      }
      for (int currpos = 0; currpos < super.bufferSize(); currpos++) {
          WordByWordElement currentElem = super.get(currpos);
          if (currentElem.getDelta().equals(Delta.DELTA_UNCHANGED)
                  && (currentElem.getLocalName().equals("word")
                      || currentElem.getLocalName().equals("punctuation"))) {
              // encountered possible orphaned word - an *unchanged* word.
              // now count upto the next changed elem, or the end.
              int orhpanedCount = 1;
              // Offset from currpos to the first element past the cluster; the cluster spans
              // currpos to currpos+nextDeltaOffset-1.
              int nextDeltaOffset = 1;
              WordByWordElement nextElem;            
              if (currpos+nextDeltaOffset >= super.bufferSize()) {
                  nextElem = null;
              } else {
                  nextElem = super.get(currpos+nextDeltaOffset);                 
              }
              // Spaces of any delta are taken into the cluster, so only a changed word or
              // punctuation, or the buffer end, closes it.
              while (nextElem != null && (nextElem.getDelta().equals(Delta.DELTA_UNCHANGED) || nextElem.getLocalName().equals("space"))) {
                  nextDeltaOffset++;
                  if (nextElem.getLocalName().equals("word") || nextElem.getLocalName().equals("punctuation")) {
                      orhpanedCount++;
                  }
                  if (currpos+nextDeltaOffset >= super.bufferSize()) {
                      nextElem = null;
                  } else {
                      nextElem = super.get(currpos+nextDeltaOffset);                 
                  }
              }
              
              if (orhpanedCount <= this.orphanedLengthLimit) {
                  // How many words each side is worth scanning: with 2 orphaned words and 20%,
                  // scan up to 10 words. A threshold of 0 divides by zero here, giving Infinity,
                  // which casts to Integer.MAX_VALUE.
                  int maxCountRequired = (int) ((100 * (double) orhpanedCount) / this.orphanedThresholdPercentage);
                  
                  // create two helpers which will iterate forwards and backwards to count
                  // the others - if no others in a given direction, then just continue...
                  int preceedingCount = countPreceding(currpos, maxCountRequired);
                  int followingCount = countFollowing(currpos, nextDeltaOffset, maxCountRequired);
                  
                  // percentage is then calculated, and if small enough, make orphaned...                  
                  int percentage = (int) ((double) orhpanedCount / (double) (preceedingCount + followingCount + orhpanedCount) * 100);                
                  // Needs changed words on both sides, so a cluster at the start or end of the
                  // buffer is never marked.
                  boolean isOrphaned = (orhpanedCount > 0) && (preceedingCount > 0) && (followingCount > 0) && percentage <= orphanedThresholdPercentage && orhpanedCount <= this.orphanedLengthLimit;
                  
                  if (this.debugEnabled) {                                      
                      System.out.println("calculating orphaned:");
                      System.out.println("  maxDistance: " +  maxCountRequired);
                      System.out.println("  orphanedCount: " + orhpanedCount);
                      System.out.println("  preceedingCount: " + preceedingCount);                  
                      System.out.println("  followingCount: " + followingCount);
                      System.out.println("  percentage: " + percentage);
                      System.out.println("  orphanedThresholdPercentage: " + this.orphanedThresholdPercentage);
                      System.out.println("  orphanedLengthLimit: " + this.orphanedLengthLimit);                  
                      System.out.println("  orphaned: " + isOrphaned);
                  }
                  
                  if (isOrphaned) {
                      // now mark the elements of [currpos ... currpos + nextDeltaOffset - 1] as changes.
                      markOrphaned(currpos, nextDeltaOffset);
                  }                
              }              
              // Skips past the cluster; the loop's own increment then also skips the element that
              // ended it, which is a change or past the end.
              currpos += nextDeltaOffset;
          }
      }
  }

  private int countPreceding(int beforePosition, int maxDistance) {
      int preceedingCount = 0;
      int realWordCount = 0;
      int incr = 0;
      // Counts changed words backwards from just before the cluster, stopping at the first
      // unchanged word or after maxDistance words; spaces are not counted.
      while (beforePosition-1-incr >= 0) {
          if (realWordCount < maxDistance) {
              WordByWordElement temp = super.get(beforePosition-1-incr);
              if (temp.getLocalName().equals("word") || temp.getLocalName().equals("punctuation")) {
                  realWordCount++;
                  if (temp.getDelta().equals(Delta.DELTA_UNCHANGED)) {
                      return preceedingCount;  
                  } else {
                      preceedingCount++;
                  }
              }
          } else {
              return preceedingCount;
          }
          incr++;
      }
      return preceedingCount;
  }
  
  private int countFollowing(int afterStartPosition, int length, int maxDistance) {
      int followingCount = 0;
      int realWordCount = 0;
      int incr = 0;
      // Starts at the first element after the cluster and mirrors countPreceding going forwards.
      while (afterStartPosition+length+incr < super.bufferSize()) {
          if (realWordCount < maxDistance) {
              WordByWordElement temp = super.get(afterStartPosition+length+incr);
              if (temp.getLocalName().equals("word") || temp.getLocalName().equals("punctuation")) {
                  realWordCount++;
                  if (temp.getDelta().equals(Delta.DELTA_UNCHANGED)) {
                      return followingCount;
                  } else {
                      followingCount++;
                  }
              }
          } else {
              return followingCount;
          }
          incr++;
      }
      
      return followingCount;
  }

  /**
   * Marks the word and punctuation elements as being different. Just sets a new
   * delta value on the wbw element, with the unchanged value as both its A and
   * B values.
   * 
   * @param startPos
   *            the start position in the buffer
   * @param length
   *            how many to mark as changed
   */
  private void markOrphaned(int startPos, int length) {
    for (int i = startPos; i < (startPos + length); i++) {
      WordByWordElement temp = super.get(i);
      if (temp.getLocalName().equals("word") || temp.getLocalName().equals("punctuation")) {
        temp.setDelta(Delta.DELTA_MODIFY);
        // Both sides get the unchanged text, so the output shows a change whose old and new text
        // are the same.
        temp.setAValue(temp.getUnchangedValue());
        temp.setBValue(temp.getUnchangedValue());
      }
    }
  }

  /**
   * Parses the supplied integer for the orphaned length limit.
   * @param orphanedLengthLimit -
   *            the orphaned length limit
   * @throws SAXException
   *             throws exceptions if the supplied integer is invalid.
   */
  public void setorphanedLengthLimit(String orphanedLengthLimit) throws SAXException{
	try {      
        int i = Integer.parseInt(orphanedLengthLimit);
        // A negative value resets the limit to the default and also throws, so callers must catch
        // the SAXException even though the default is in place.
        if (i < 0) {
          this.orphanedLengthLimit = OrphanedWordOutfilter.DEFAULT_ORPHANED_WORD_LIMIT;
          throw new SAXException("Invalid value for orphanedLengthLimit (it can't be less than 0), using default of " + OrphanedWordOutfilter.DEFAULT_ORPHANED_WORD_LIMIT);      
        } else {
          this.orphanedLengthLimit = i;
        }
    } catch (NumberFormatException nfe) {
      // Non-numeric input, including null, falls back to the default before the exception is
      // thrown.
      this.orphanedLengthLimit = OrphanedWordOutfilter.DEFAULT_ORPHANED_WORD_LIMIT;
      throw new SAXException("Invalid value for orphanedLengthLimit, using default of " + OrphanedWordOutfilter.DEFAULT_ORPHANED_WORD_LIMIT,nfe);
    }
  }

  /**
   * Parses the supplied integer for the threshold percentage value.
   * @param orphanedThresholdPercentage -
   *            the orphaned threshold percentage
   * @throws SAXException
   *             throws exceptions if the supplied integer is invalid.
   */
  public void setorphanedThresholdPercentage(String orphanedThresholdPercentage) throws SAXException {
    try {      
        int i = Integer.parseInt(orphanedThresholdPercentage);
        // Zero is accepted here, but processBuffer divides by this value.
        if (i < 0) {
          this.orphanedThresholdPercentage = OrphanedWordOutfilter.DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;
          throw new SAXException("Invalid value for orphanedThresholdPercentage (it can't be less than 0), using default of " + OrphanedWordOutfilter.DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE + "%");      
        } else {
          this.orphanedThresholdPercentage = i;
        }
    } catch (NumberFormatException nfe) {
      this.orphanedThresholdPercentage = OrphanedWordOutfilter.DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;
      throw new SAXException("Invalid value for orphanedThresholdPercentage, using default of " + OrphanedWordOutfilter.DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE + "%", nfe);
    }
  }
   
}
