/*
 * Processing error with code 341 in CATEGORY_F; its message is the added node's path, a space,
 * then the existing node's path.
 */
package com.lorsatia.api;

import com.lorsatia.compare.Node;

public class  AmbiguousMatchException  extends  ProcessingException  {
  
  private static final int code = 341;
  public AmbiguousMatchException (Node added, Node existing) {
          super(added.getPath() + " " + existing.getPath(),  code,  ErrorCategory.CATEGORY_F);
  }
  
}
