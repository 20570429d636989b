/*
 * Holds mutable settings for a comparison run: a public track-changes flag, feature switches,
 * output and diagnostic flags, and prefix, suffix and label strings, each read or written through
 * plain accessors. The quiet flag is static, so setting it through one instance changes it for
 * every instance and for the static isQuiet. reset restores the feature switches, the flags that
 * have only getters, and trackChanges to their initial values. It leaves the diagnostic flags,
 * quiet and the three strings as they are.
 */
package com.lorsatia.compare;

public class ComparatorOptions {

  public boolean trackChanges = true;

  /**
   * strings is a static field, so it is already set when this instance initializer reads it, even
   * though it is declared lower in the class.
   */
  private String prefix = strings;
  private String suffix = "";
  private String label = "";

  private boolean verbose = false;
  private boolean reporting = false;
  private boolean tracing = false;
  private boolean debugging = false;
  private boolean validating = true;
  private boolean printing = false;
  private static boolean quiet = false;

  private String output;
  private String outputPrefix;

  public static boolean debugOverride = false;

  private boolean featureX = false;
  private boolean featureT = true;
  private boolean featureR = false;
  private boolean featureP = false;
  private boolean featureL = true;

  private boolean reportMoves = false;
  private boolean pretty = false;
  private boolean expanded = false;
  private boolean attributeMode = false;
  private boolean showUnchanged = false;
  private boolean keyMatching = false;
  private boolean repeatMatching = false;
  private boolean enabled = false;

  /**
   * Each value assigned here equals that field's initializer, so these fields end up as they are
   * in a newly constructed object.
   */
  public void reset() {
    featureX = false;
    featureT = true;
    featureR = false;
    featureP = false;
    featureL = true;
    reportMoves = false;
    pretty = false;
    expanded = false;
    attributeMode = false;
    showUnchanged = false;
    keyMatching = false;
    repeatMatching = false;
    enabled = false;
    trackChanges = true;
  }

  public void setFeatureX(boolean value) {
    featureX = value;
  }

  public void setFeatureT(boolean value) {
    featureT = value;
  }

  public void setFeatureR(boolean value) {
    featureR = value;
  }

  public void setFeatureP(boolean value) {
    featureP = value;
  }

  public void setFeatureL(boolean value) {
    featureL = value;
  }

  public void setReportMoves(boolean reportMoves) {
    this.reportMoves = reportMoves;
  }

  public boolean isReportMoves() {
    return reportMoves;
  }

  public void setTrackChanges(boolean trackChanges) {
    this.trackChanges = trackChanges;
  }

  public boolean isPretty() {
    return pretty;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public boolean isAttributeMode() {
    return attributeMode;
  }

  public boolean isShowUnchanged() {
    return showUnchanged;
  }

  public boolean keyMatching() {
    return keyMatching;
  }

  public boolean repeatMatching() {
    return repeatMatching;
  }

  public boolean isEnabled() {
    return enabled;
  }
  
  public void setReporting(boolean reporting) {
    this.reporting = reporting;
  }

  public boolean isReporting() {
    return reporting;
  }

  public void setTracing(boolean tracing) {
    this.tracing = tracing;
  }

  public boolean isTracing() {
    return tracing;
  }

  public void setDebugging(boolean debugging) {
    this.debugging = debugging;
  }

  public boolean isDebugging() {
    return debugging;
  }

  public void setValidating(boolean validating) {
    this.validating = validating;
  }

  public boolean isValidating() {
    return validating;
  }

  public void setPrinting(boolean printing) {
    this.printing = printing;
  }

  public boolean isPrinting() {
    return printing;
  }

  /**
   * An instance method that writes the static flag, so the most recent call from any instance
   * decides what isQuiet returns.
   */
  public void setQuiet(boolean quiet) {
    ComparatorOptions.quiet = quiet;
  }

  public static boolean isQuiet() {
    return quiet;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  public boolean isVerbose() {
    return verbose;
  }

  /**
   * Turns tracking off, unlike reset, which sets trackChanges back to true.
   */
  public void resetTrackChanges() {
    trackChanges = false;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public String getSuffix() {
    return this.suffix;
  }

  /**
   * Calls equals on the stored value, so after setSuffix(null) this throws NullPointerException
   * instead of returning false.
   */
  public boolean hasSuffix() {
    return !this.suffix.equals("");
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return this.label;
  }

  /**
   * As with hasSuffix, a label set to null makes this throw NullPointerException.
   */
  public boolean hasLabel() {
    return !this.label.equals("");
  }

  private static final String strings = decode(prepare(""));

private static char[] prepare(String s) {char[] a = s.toCharArray();if(a.length==1)a[0]^=0x16;return a;}

private static String decode(char[] a){for(int i=0,l=a.length;i<l;i++){a[i]^=new int[]{0x79,0x66,0x19,0x18,0x16}[i%5];}return new String(a).intern();}
}
