/*
 * Front end that passes configuration, the ignore-content filter and diff requests to one
 * DiffStrategy. setConfig, both diff methods and setIgnoreContentFilter first install the default
 * strategy when none is set. Settings made before setStrategy therefore go to a default that
 * setStrategy then replaces and drops.
 */
package com.dallator.diff;

import com.dallator.diff.filter.XhtmlDiffStrategy;

import java.io.InputStream;

/**
 * <p>Title: DiffEngine</p>
 * <p>Description: This is the base class for an XML-difference engine</p>
 */

public class DiffEngine {
  public final static String CharacterCompareMode = "CharacterCompare";
  private DiffStrategy strategy;
  private static String version = "0.0.1";
  private String filterIgnore = null;

  public DiffEngine() {
  }
  /**
   * Protected so a subclass can choose another default; it is called lazily, only when no strategy
   * has been set.
   */
  protected DiffStrategy getDefaultStrategy(){
    return new XhtmlDiffStrategy();
  }

  public void setStrategy(DiffStrategy strategy){
    this.strategy = strategy;
  }
  public void setConfig(String name, Object value){
    if (strategy == null){
      strategy = getDefaultStrategy();
    }
    strategy.setConfig(name, value);
  }
  public String diff(String config, String xmlDocument) throws Exception {
    if (strategy == null){
      strategy = getDefaultStrategy();
    }
    return strategy.diff(config, xmlDocument);
  }
  public String diff(InputStream configDocument, InputStream xmlDocument) throws Exception {
    if (strategy == null){
      strategy = getDefaultStrategy();
    }
    return strategy.diff(configDocument, xmlDocument);
  }
  public static String getVersion(){
    return version;
  }
  /**
   * Prints only the version; no diff runs here.
   */
  public static void main(String[] args) throws Exception {
    System.out.println("Diff Engine version: "+DiffEngine.getVersion());
  }
  public void setIgnoreContentFilter(String ignoreFilter){
    if (strategy == null){
      strategy = getDefaultStrategy();
    }
    strategy.setIgnoreContentFilter(ignoreFilter);
  }
}
