/*
 * Turns each reported error or fatal error into a thrown exception and silently drops warnings.
 * Fatal errors also set a flag that isFatal reports afterwards.
 */
package com.lorsatia.dxp;

import com.lorsatia.api.ErrorListener2;
import com.lorsatia.api.ProcessingException;

class ThrowingErrorListener implements ErrorListener2 {

  /**
   * Nothing resets this flag, so it stays true for the rest of the instance's life.
   */
  private boolean fatal = false;
    
  public void warning(ProcessingException exception) throws ProcessingException {
    // ignore warnings
  }

  public void error(ProcessingException exception) throws ProcessingException {
    throw exception;
  }

    public void fatalError(ProcessingException exception)
        throws ProcessingException
    {
        fatal = true;
        throw exception;
    }

    public boolean isFatal()
    {
        return fatal;
    }
}
