/*
 * Processing error with code 124 in category INPUT; its message is the element's path, a space,
 * then the name.
 */
package com.lorsatia.api;

import com.lorsatia.compare.Node;

public class  DuplicateElementException  extends  ProcessingException  {
  
  private static final int code = 124;
  public DuplicateElementException (Node element, String name) {
          super(element.getPath() + " " + name,  code,  ErrorCategory.INPUT);
  }
  
}
