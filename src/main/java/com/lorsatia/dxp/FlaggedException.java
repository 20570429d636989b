package com.lorsatia.dxp;

/**
 * A processing exception carrying the source of the error and a recoverable flag.
 *
 */
public class FlaggedException extends ProcessingException2 {
	public String source;
	public boolean recoverable;
	
	public String getSource() {
		return source;
	}

	public boolean isRecoverable() {
		return recoverable;
	}

  /**
   * Creates a FlaggedException.
   * 
   * @param msg the exception message
   * @param c the nested exception
   * @param f the source of the error if known
   * @param r whether this is a recoverable error
   */
  public FlaggedException(String msg, Throwable c, String f, boolean r) {
    super(msg, c);
    source=f;
    recoverable=r;
  }
	
  /**
   * Creates a FlaggedException.
   * 
   * @param msg A String containing the exception message
   * @param f The source of the error if known
   * @param r Whether this is a recoverable error
   */
  public FlaggedException(String msg, String f, boolean r) {
    super(msg);
    source=f;
    recoverable=r;
  }
	
  /**
   * Creates a FlaggedException.
   * 
   * @param c the nested exception
   * @param f the source of the error if known
   * @param r whether this is a recoverable error
   */
  public FlaggedException(Throwable c, String f, boolean r) {
    super(c);
    source=f;
    recoverable=r;
  }
}
