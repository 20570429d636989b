/*
 * Takes its message from the paths of the changed and existing nodes, space-joined, so neither may
 * be null; code 342, CATEGORY_F.
 */
package com.lorsatia.api;

import com.lorsatia.compare.Node;

public class  MatchConflictException  extends  ProcessingException  {
  
  private static final int code = 342;
  public MatchConflictException (Node changed, Node existing) {
          super(changed.getPath() + " " + existing.getPath(),  code,  ErrorCategory.CATEGORY_F);
  }
  
}
