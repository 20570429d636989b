package com.lorsatia.api;

import com.lorsatia.compare.Node2;

public class  DuplicateElementException  extends  ProcessingException  {
  
  private static final int code = 124;
  public DuplicateElementException (Node2 element, String name) {
          super(element.getPath() + " " + name,  code,  ErrorCategory.INPUT);
  }
  
}
