/*
 * Takes its message from the source node's path, so the node must not be null; code 105,
 * CATEGORY_F.
 */
package com.lorsatia.api;

import com.lorsatia.compare.DiffNode;

public class  UnmatchedNodeException  extends  ProcessingException  {
  
  private static final int code = 105;
  public UnmatchedNodeException (DiffNode source) {
          super(source.getPath(),  code,  ErrorCategory.CATEGORY_F);
  }
  
}
