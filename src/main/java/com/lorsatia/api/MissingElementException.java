package com.lorsatia.api;

import com.lorsatia.compare.Node2;

public class  MissingElementException  extends  ProcessingException  {
  
  private static final int code = 123;
  public MissingElementException (Node2 element, String name) {
          super(element.getPath() + " " + name,  code,  ErrorCategory.INPUT);
  }
  
}
