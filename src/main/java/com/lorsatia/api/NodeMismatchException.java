/*
 * Takes its message from the paths of both DiffNode arguments, joined by a space, so neither may
 * be null; code 104, CATEGORY_F.
 */
package com.lorsatia.api;

import com.lorsatia.compare.DiffNode;

public class  NodeMismatchException  extends  ProcessingException  {
  
  private static final int code = 104;
  public NodeMismatchException (DiffNode firstSource, DiffNode secondSource) {
          super(firstSource.getPath() + " " + secondSource.getPath(),  code,  ErrorCategory.CATEGORY_F);
  }
  
}
