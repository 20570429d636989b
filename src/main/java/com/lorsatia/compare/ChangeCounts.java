/*
 * Holds four running tallies of a comparison (common, deleted, inserted and moved nodes), set
 * through the constructor, the setters or the two add methods, and read back one by one or as
 * per-side totals: the left side counts deleted plus moved, and the right side counts inserted
 * plus moved.
 */
package com.lorsatia.compare;

import java.io.PrintStream;

public class ChangeCounts
{
  private int common = 0;
  private int deleted = 0;
  private int inserted = 0;
  private int moved = 0;
  /**
   * Kind codes for the four tallies; no method in this class takes them.
   */
  public static final int KIND_COMMON = 1;
  public static final int KIND_DELETED = 2;
  public static final int KIND_INSERTED = 3;
  public static final int KIND_MOVED = 4;
  /**
   * Side codes that reuse the values 2 and 3 of KIND_DELETED and KIND_INSERTED, so a kind and a
   * side can't be told apart by value alone.
   */
  public static final int LEFT_SIDE = 2;
  public static final int RIGHT_SIDE = 3;
  
  public ChangeCounts() {
    super();
  }
  
  public ChangeCounts(int common, int deleted, int inserted, int moved) {
    super();
    this.common = common;
    this.deleted = deleted;
    this.inserted = inserted;
    this.moved = moved;
  }
  
  public int getCommon() { return common; }
  public int getDeleted() { return deleted; }
  public int getInserted() { return inserted; }
  public int getMoved() { return moved; }
  /**
   * Returns the deleted count plus the moved count.
   **/
  public int getLeftCount() { return deleted + moved; }
  /**
   * Returns the inserted count plus the moved count.
   **/
  public int getRightCount() { return inserted + moved; }
  /**
   * Adds to the tally with no overflow check, and a negative n lowers it.
   */
  public void addCommon(int n) {common += n;}
  public void addMoved(int n) {moved += n;}

  public void print (PrintStream ps) {
    // Writes the four counts on one line, space-separated, in the order common, deleted, inserted,
    // moved, for example "5 1 2 0".
    ps.println (""+common+" "+deleted+" "+inserted+" "+moved);
  }

  public void setCommon (int value)
  {
      common = value;
  }

  public void setMoved (int value)
  {
      moved = value;
  }

  public void setDeleted (int value)
  {
    deleted = value;
  }


  public void setInserted (int value)
  {
    inserted = value;
  }
}
