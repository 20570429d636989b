package com.lorsatia.api;

import com.lorsatia.codec.LicenseManager;
import com.lorsatia.codec.ProductInfo;

/**
 * The default factory: creates {@link XmlComparator XmlComparators} and holds the one
 * licence manager the comparators check their licence with.
 */
class ComparatorFactoryImpl extends ComparatorFactory {

  /**
   * Created once when the class loads, and shared by every factory and comparator.
   */
  private static final LicenseManager licenseManager = new LicenseManager(new ProductInfo());

  public Comparator newComparator() throws ComparatorCreationException {
    return new XmlComparator();
  }

  static LicenseManager getLicenseManager() {
    return licenseManager;
  }
}
