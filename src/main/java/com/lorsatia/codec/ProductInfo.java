/*
 * Supplies the product name and the fixed version 5.2, build level "4", that LicenseManager
 * compares with a loaded license; subclasses can replace the name field.
 */
package com.lorsatia.codec;

/**
 * Product specific product name and version information.
 * 
 */
public class ProductInfo {

  protected String productName = new PackedText(new long[]{-6919805417246261030L, -4536937263618890975L, -924324776275687020L}).toString();

  public String getProductName() {
    return productName;
  }
  
  public int getMajorVersion() {return 5;}
  public int getMinorVersion() {return 2;}
  public String getBuildLevel() {return "4";}

}
