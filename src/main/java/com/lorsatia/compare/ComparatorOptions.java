package com.lorsatia.compare;

public class ComparatorOptions {

  public boolean trackChanges = true;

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

  public boolean hasSuffix() {
    return !this.suffix.equals("");
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return this.label;
  }

  public boolean hasLabel() {
    return !this.label.equals("");
  }

  private static final String strings = decode(prepare(""));

private static char[] prepare(String s) {char[] a = s.toCharArray();if(a.length==1)a[0]^=0x16;return a;}

private static String decode(char[] a){for(int i=0,l=a.length;i<l;i++){a[i]^=new int[]{0x79,0x66,0x19,0x18,0x16}[i%5];}return new String(a).intern();}
}
