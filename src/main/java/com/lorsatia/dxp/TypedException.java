package com.lorsatia.dxp;

/**
 * A processing exception that carries an associated class and
 * an optional integer code.
 * 
 */
public class TypedException extends ProcessingException2 {
  private Class type;
  private int code;

  /**
   * Returns the class associated with this exception.
   * 
   * @return the class associated with this exception.
   */
  public Class getType() {
    return type;
  }

  /**
   * Returns an integer code set using the complex constructor,
   * default value is zero.
   * 
   * @return an integer code.
   */
  public int getCode() {
    return code;
  }
  
  /**
   * Creates an instance of TypedException.
   * 
   * @param msg the exception message
   * @param clazz the class to associate with the exception.
   */
  public TypedException(String msg, Class clazz) {
    super(msg);
    type=clazz;
  }
  
  public TypedException(final String message, final Class clazz, final int code) {
	  super(message);
	    type=clazz;
	    this.code = code;
  }
  
  
}
