package com.lorsatia.dxp;

import com.lorsatia.api.ErrorListener2;
import com.lorsatia.api.ListenerException;

/**
 * Listener that turns errors and fatal errors into thrown exceptions, so processing stops at the
 * first one, while warnings are dropped.
 */
class ThrowingErrorListener implements ErrorListener2 {

  private boolean fatal = false;
    
  public void warning(ListenerException exception) throws ListenerException {
    // ignore warnings
  }

  public void error(ListenerException exception) throws ListenerException {
    throw exception;
  }

    public void fatalError(ListenerException exception)
        throws ListenerException
    {
        // Set before throwing so isFatal() can still report it after the caller catches the
        // exception.
        fatal = true;
        throw exception;
    }

    public boolean isFatal()
    {
        return fatal;
    }
}
