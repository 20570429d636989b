/*
 * Joins the element's path and the name with a space; code 123, and category INPUT rather than
 * CATEGORY_F.
 */
package com.lorsatia.api;

import com.lorsatia.compare.Node;

public class  MissingElementException  extends  ProcessingException  {
  
  private static final int code = 123;
  public MissingElementException (Node element, String name) {
          super(element.getPath() + " " + name,  code,  ErrorCategory.INPUT);
  }
  
}
