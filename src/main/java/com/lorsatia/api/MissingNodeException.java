/*
 * Takes its message from the source node's path, so the node must not be null; code 343,
 * CATEGORY_F.
 */
package com.lorsatia.api;

import com.lorsatia.compare.Node;

public class  MissingNodeException  extends  ProcessingException  {
  
  private static final int code = 343;
  public MissingNodeException (Node source) {
          super(source.getPath(),  code,  ErrorCategory.CATEGORY_F);
  }
  
}
