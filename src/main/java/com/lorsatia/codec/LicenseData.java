/*
 * Holds one licence's values, which load copies from a Properties object. Absent string keys stay
 * null, except Scope, which defaults to empty. The dates must be yyyy-MM-dd and the counts plain
 * integers; an absent count gives -1, and any unparsable value makes load throw CodecException
 * carrying the bad text. Major and minor version are derived from the dotted Version string on
 * each call. dump, and release through it, print every value except Signature.
 */
package com.lorsatia.codec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The values of a licence, read from its properties. It checks nothing: see LicenseManager.
 */
public class LicenseData {
  private static final String DATE_FORMAT = "yyyy-MM-dd";

  private String productName, licensee, edition, version, signature, scope;
  private Date startDate, expiryDate;
  private int maxProcessors = -1;
  private int limit = -1;

  public LicenseData() {
  }

  /**
   * Fields are assigned in order, so a CodecException from a bad date or count leaves the earlier
   * fields replaced and the later ones as they were.
   */
  public void load(Properties p) throws CodecException {
    productName = p.getProperty("ProductName");
    licensee = p.getProperty("Licensee");
    edition = p.getProperty("Edition");
    version = p.getProperty("Version");
    signature = p.getProperty("Signature");
    scope = p.getProperty("Scope", "");
    startDate = parseDate(p.getProperty("StartDate"));
    expiryDate = parseDate(p.getProperty("ExpiryDate"));
    maxProcessors = parseInt(p.getProperty("MaxProcessors"));
    limit = parseInt(p.getProperty("Limit"));
  }

  /** Reports the licence loaded (the licence tool's status): its values, as dump prints them. */
  public void release() {
    dump();
  }

  /** Prints the values read. */
  public void dump() {
    System.out.println("ProductName=" + productName);
    System.out.println("Licensee=" + licensee);
    System.out.println("Edition=" + edition);
    System.out.println("Version=" + version);
    System.out.println("Scope=" + scope);
    System.out.println("StartDate=" + startDate);
    System.out.println("ExpiryDate=" + expiryDate);
    System.out.println("MaxProcessors=" + maxProcessors);
    System.out.println("Limit=" + limit);
  }

  private static Date parseDate(String text) throws CodecException {
    if (text == null) return null;
    try {
      // The format is lenient by default and parsing may stop at the end of a valid date, so
      // out-of-range parts roll over and trailing text is ignored.
      return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
    } catch (ParseException e) {
      throw new CodecException(text, e);
    }
  }

  private static int parseInt(String text) throws CodecException {
    if (text == null) return -1;
    try {
      return Integer.parseInt(text.trim());
    } catch (NumberFormatException e) {
      throw new CodecException(text, e);
    }
  }

  private int versionPart(int index) {
    if (version == null) return 0;
    // Example: " 3.10.2 " trims and splits into 3, 10 and 2, giving major 3 and minor 10; "3" has
    // no second part and "x.1" an unparsable first, and both give 0.
    String[] parts = version.trim().split("\\.");
    if (index >= parts.length) return 0;
    try {
      return Integer.parseInt(parts[index]);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public String getProductName() { return productName; }
  public String getLicensee() { return licensee; }
  public String getEdition() { return edition; }
  public String getVersion() { return version; }
  public String getSignature() { return signature; }
  public String getScope() { return scope; }
  public Date getStartDate() { return startDate; }
  public Date getExpiryDate() { return expiryDate; }
  public int getMaxProcessors() { return maxProcessors; }
  public int getLimit() { return limit; }
  public int getMajorVersion() { return versionPart(0); }
  public int getMinorVersion() { return versionPart(1); }
}
