package com.lorsatia.api;

import com.lorsatia.compare.Node2;

public class  MatchConflictException  extends  ProcessingException  {
  
  private static final int code = 342;
  public MatchConflictException (Node2 changed, Node2 existing) {
          super(changed.getPath() + " " + existing.getPath(),  code,  ErrorCategory.CATEGORY_F);
  }
  
}
