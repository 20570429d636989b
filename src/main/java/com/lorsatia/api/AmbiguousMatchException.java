package com.lorsatia.api;

import com.lorsatia.compare.Node2;

public class  AmbiguousMatchException  extends  ProcessingException  {
  
  private static final int code = 341;
  public AmbiguousMatchException (Node2 added, Node2 existing) {
          super(added.getPath() + " " + existing.getPath(),  code,  ErrorCategory.CATEGORY_F);
  }
  
}
