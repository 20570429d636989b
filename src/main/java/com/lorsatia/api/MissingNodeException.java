package com.lorsatia.api;

import com.lorsatia.compare.Node2;

public class  MissingNodeException  extends  ProcessingException  {
  
  private static final int code = 343;
  public MissingNodeException (Node2 source) {
          super(source.getPath(),  code,  ErrorCategory.CATEGORY_F);
  }
  
}
