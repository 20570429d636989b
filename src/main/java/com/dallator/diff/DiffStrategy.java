package com.dallator.diff;

import java.io.InputStream;

/**
 * A way of computing the difference of two documents, used by DiffEngine.
 */
public interface DiffStrategy {
  public void setConfig(String name, Object value);
  /**
   * The two documents can be given as strings or as streams.
   */
  public String diff(String a, String b) throws Exception;
  public String diff(InputStream a, InputStream b) throws Exception;
  public void setIgnoreContentFilter(String value);
}
