/*
 * Base for diff strategies, holding named settings in a map built on the first setConfig call and
 * the ignore-content filter string for subclasses.
 */
package com.dallator.diff;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDiffStrategy implements DiffStrategy {
  protected Map config;
  protected String filterContent = null;
  public AbstractDiffStrategy() {
  }
  public void setConfig(String name, Object value){
    if (config == null){
      config = new HashMap();
    }
    config.put(name, value);
  }

  public Object getConfig(String name){
    // Before any setConfig call the map is null, so every lookup returns null.
    if (config == null || config.size() == 0){
      return null;
    } else return config.get(name);
  }

  public void setIgnoreContentFilter(String value){
    filterContent = value;
  }
}
