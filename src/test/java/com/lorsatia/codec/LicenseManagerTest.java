/*
 * Builds licences as Properties, loads them into LicenseData and checks that validateLicense
 * refuses each with the expected exception type. licence() matches the product's name and version,
 * with a start in the past and an expiry far ahead, and each test breaks one rule on a fresh copy.
 */
package com.lorsatia.codec;

import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

/** The licence rules: each licence here is refused. */
public class LicenseManagerTest {

  private final ProductInfo product = new ProductInfo();
  private final LicenseManager manager = new LicenseManager(product);

  /** A licence for this product, complete but for what each test changes. */
  private Properties licence() {
    Properties p = new Properties();
    p.setProperty("ProductName", product.getProductName());
    p.setProperty("Licensee", "Test Licensee");
    p.setProperty("Edition", "Professional");
    // The running product's major.minor, so an unchanged licence carries the current version.
    p.setProperty("Version", product.getMajorVersion() + "." + product.getMinorVersion());
    p.setProperty("Signature", "not-a-signature");
    p.setProperty("StartDate", "2000-01-01");
    p.setProperty("ExpiryDate", "2999-01-01");
    return p;
  }

  private void assertRefused(Properties p, Class<? extends Exception> expected) throws Exception {
    LicenseData data = new LicenseData();
    data.load(p);
    try {
      // Returning normally fails the test with the licence shown; an exception of another type is
      // rethrown so it fails the test as it is.
      manager.validateLicense(data);
      fail("accepted: " + p);
    } catch (Exception e) {
      if (!expected.isInstance(e)) throw e;
    }
  }

  @Test
  public void refusesAnotherProductAndEachMissingField() throws Exception {
    Properties other = licence();
    other.setProperty("ProductName", "another product");
    assertRefused(other, CodecException.class);
    for (String field : new String[] {"ProductName", "Licensee", "Edition", "Version", "Signature"}) {
      Properties p = licence();
      // Each required field is removed in turn from its own copy.
      p.remove(field);
      assertRefused(p, CodecException.class);
    }
  }

  @Test
  public void refusesLicencesOutsideTheirDates() throws Exception {
    Properties early = licence();
    // A start still ahead gives TimestampException, an expiry already past gives ExpiryException.
    early.setProperty("StartDate", "2999-01-01");
    assertRefused(early, TimestampException.class);
    Properties expired = licence();
    expired.setProperty("ExpiryDate", "2001-01-01");
    assertRefused(expired, ExpiryException.class);
  }

  @Test
  public void refusesTooFewProcessors() throws Exception {
    Properties p = licence();
    p.setProperty("MaxProcessors", "0");
    assertRefused(p, ProcessorException.class);
  }

  @Test
  public void refusesLicencesForOlderVersions() throws Exception {
    Properties minor = licence();
    // One minor version back: for a product 4.2 this writes 4.1.
    minor.setProperty("Version", product.getMajorVersion() + "." + (product.getMinorVersion() - 1));
    assertRefused(minor, SuffixedException.class);
    Properties major = licence();
    // The previous major with minor 9, so a higher minor cannot make up for an older major.
    major.setProperty("Version", (product.getMajorVersion() - 1) + ".9");
    assertRefused(major, SuffixedException.class);
  }
}
