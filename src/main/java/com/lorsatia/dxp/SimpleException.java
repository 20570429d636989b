package com.lorsatia.dxp;

/**
 * A TransformException created from a message only.
 * 
 */
public class SimpleException extends TransformException {
  /**
   * Creates an instance of SimpleException with this msg.
   * 
   * @param msg the exception message
   */
  public SimpleException(String msg) {
    super(msg);
  }
}
