/*
 * Finds a license properties source by searching several locations in a fixed order, parses it
 * into a LicenseData, and checks that data against the configured ProductInfo. loadLicense sets
 * two instance flags recording where the stream came from, and validateLicense reads them to
 * reject certain editions. Once set, the flags stay true for the life of the instance. A
 * ProductInfo must be supplied through setProductInfo or the one-argument constructor before
 * validating, because validateLicense dereferences it.
 */
package com.lorsatia.codec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Responsible for loading LicenseData, validating it and, if necessary, releasing it.
 * <p>
 * Associated with each product is a <code>ProductInfo</code> which specifies;
 * 
 * <ul>
 * <li>the product name to match against the name recorded in the license.
 * <li>the product version to match against the version recorded in the license.
 * </ul>
 */
public class LicenseManager {
  private ProductInfo productInfo;
  
  /**
   * Set whenever the classpath, system preferences or the file beside the code source supplied the
   * stream, not only the file.
   */
  private boolean loadedFromLocalFile = false;
  
  /**
   * Set when either class-loader lookup found the resource.
   */
  private boolean loadedFromClasspath = false;

  private static final String productMismatchMessage
    = new PackedText(new long[]{}).toString();
  private static final String missingLicenseeMessage
    = new PackedText(new long[]{}).toString();
  private static final String missingEditionMessage
    = new PackedText(new long[]{}).toString();
  private static final String missingVersionMessage
    = new PackedText(new long[]{}).toString();
  private static final String missingSignatureMessage
    = new PackedText(new long[]{}).toString();
  
  /**
   * Edition names that validateLicense restricts depending on the load location.
   */
  private static final String evaluationEdition
    = new PackedText(new long[]{2551105885398955841L, -4039793909395932898L, -5818570006355729344L}).toString();

  private static final String limitedEdition
    = new PackedText(new long[]{-6242285263278214240L, 2664245870371258693L}).toString();

  public LicenseManager() {
  }

  public LicenseManager(ProductInfo productInfo) {
    this.setProductInfo(productInfo);
  }
  
  public ProductInfo getProductInfo() {
    return productInfo;
  }

  /**
   * Rejecting a null name here lets validateLicense call equals on it without its own null check.
   */
  public synchronized void setProductInfo(ProductInfo productInfo) throws NullPointerException {
    if (productInfo == null) throw new NullPointerException(strings[0]);
    if (productInfo.getProductName() == null) throw new NullPointerException(strings[1]);
    this.productInfo = productInfo;
  }
  
  /**
   * Entries are looked up by position. 0 and 1 are messages for setProductInfo, 2 is the charset
   * for URL decoding, 3 is the preference node path, and 4 and 5 are resource names. 6 is a system
   * property naming a directory, 7 is the parse-failure message, 8 is the license file name, 9 is
   * the class that selects the preferences node, 10 is the preference key, and 11 and 12 are
   * LocatedException messages. Reordering them breaks every lookup.
   */
  private static final String[] strings = {
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
    xorCharsToString(stringToXorChars("")),
  };
  
  
  /**
   * loadLicense throws rather than returning null, so release is only reached with parsed data.
   */
  public void releaseLicense() throws SecurityException, UnspecifiedException, CodecException {
    LicenseData data = null;
    data = loadLicense();
    data.release();
  }

  /**
   * Sources are tried in this order: class-relative resource, context class loader, system
   * preferences, file beside the code source, user preferences, then a file in a directory named
   * by a system property. Each source is tried only while every earlier one produced no stream.
   */
  public LicenseData loadLicense() throws UnspecifiedException, CodecException {
    Properties p = new Properties();
    InputStream in = null;
    File file = null;

    in = getClass().getResourceAsStream(strings[4]);
    if (in == null) {
      // A SecurityException from the context loader is treated as not found.
      try {
        in = Thread.currentThread().getContextClassLoader().getResourceAsStream(strings[5]);
      }
      catch (SecurityException e) {
        in = null;
      }
    }
    if (in != null) {
      loadedFromClasspath = true;
    } else {
      try {
        // Checking nodeExists first avoids creating the node. An empty byte array (the default)
        // counts as absent.
        if (Preferences.systemRoot().nodeExists(strings[3])) {
          // Caches the Class in prefsClass so the lookup runs once. The node is chosen by that
          // class's package.
          Preferences node = Preferences.systemNodeForPackage(prefsClass == null? (prefsClass = classForName(strings[9])) : prefsClass);
          byte content[] = node.getByteArray(strings[10],new byte[0]);
          if (content.length==0) {in = null;} else {in = new ByteArrayInputStream(content);}
        }
      }
      catch (BackingStoreException ex) {in=null;}
      catch (SecurityException ex) {in=null;}
    }
    if (in == null) {
      // The decoded path turns escapes such as %20 into spaces before the parent directory of the
      // code location is searched.
      URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
      if (location != null) {
        String url = null;
        try {
          url = URLDecoder.decode(location.getPath(),strings[2]);
        } catch (UnsupportedEncodingException e) {}
        File jarFile = new File(url);
        file = new File(jarFile.getParentFile(), strings[8]);
        try {
          in = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
          in = null;
        }
      }
    }
    // Any stream found so far reaches this branch, so this flag also becomes true for classpath
    // and system-preference loads.
    if (in != null) {
      loadedFromLocalFile = true;
    } else {
      try {
        if (Preferences.userRoot().nodeExists(strings[3])) {
          Preferences node = Preferences.userNodeForPackage(prefsClass == null? (prefsClass = classForName(strings[9])) : prefsClass);
          byte content[] = node.getByteArray(strings[10],new byte[0]);
          if (content.length==0) {in = null;} else {in = new ByteArrayInputStream(content);}
        }
      }
      catch (BackingStoreException ex) {in=null;}
      catch (SecurityException ex) {in=null;}
    }
    if (in == null) {
      File home = new File(System.getProperty(strings[6]));
      file = new File(home, strings[8]);
      try {
        in = new FileInputStream(file);
      }
      catch (FileNotFoundException e) {
        in = null;
      }
    }

    // No source yielded data.
    if (in == null) {
      throw new UnspecifiedException();
    }
    try {
      p.load(in);
    } catch (IOException ioe) {
      // An IOException while parsing becomes a CodecException.
      throw new CodecException(strings[7]);
    }
    LicenseData loaded = new LicenseData();
    loaded.load(p);
    return loaded;
  }
  
  /**
   * Runs the load and the validation under the instance lock.
   */
  public final synchronized LicenseData loadAndValidateLicense() 
  throws UnspecifiedException, CodecException, LocatedException {
    LicenseData loaded = loadLicense();
    validateLicense(loaded);
    return loaded;
  }


  /**
   * The checks run in a fixed order, and the first failure throws. A null start or expiry date
   * skips that date check.
   */
  public synchronized void validateLicense(LicenseData loaded) throws CodecException, LocatedException {
    final ProductInfo productInfo = getProductInfo();

    if (!productInfo.getProductName().equals(loaded.getProductName())) {
      throw new CodecException(productMismatchMessage);
    }
    if (loaded.getLicensee() ==  null) {
      throw new CodecException(missingLicenseeMessage);
    }
    if (loaded.getEdition() ==  null) {
      throw new CodecException(missingEditionMessage);
    }
    if (loaded.getVersion() ==  null) {
      throw new CodecException(missingVersionMessage);
    }
    if (loaded.getSignature() ==  null) {
      throw new CodecException(missingSignatureMessage);
    }
    Date now = new Date();

    Date start = loaded.getStartDate();
    if (start != null && now.before(start)) {
      throw new TimestampException(start);
    }
      
    Date expiry = loaded.getExpiryDate();
    if (expiry != null && now.after(expiry)) {
      throw new ExpiryException(expiry);
    }
    
    // Some editions are rejected depending on where the license was loaded from
    if ((loaded.getEdition().equals(evaluationEdition) || loaded.getEdition().equals(limitedEdition)) && loadedFromClasspath) {
       throw new LocatedException(strings[11], loaded.getEdition());
    }
    
    if (loaded.getEdition().equals(evaluationEdition) && loadedFromLocalFile) {
       throw new LocatedException(strings[12], loaded.getEdition() );
    }
    
    final int maxProcessors = loaded.getMaxProcessors();
    // -1 means unlimited. For example, a limit of 4 on an 8-processor machine throws.
    if (maxProcessors != -1) {
      final int processors = Runtime.getRuntime().availableProcessors();
      if (processors > maxProcessors) {
        throw new ProcessorException(maxProcessors);
      }
    }
    
    // Rejects a license older than the product. With product 5.2, license 5.1 fails (same major,
    // lower minor) and 4.9 fails (lower major), while 6.0 passes. The message joins the digits
    // without separators, for example "51" and "524".
    if (productInfo.getMajorVersion() == loaded.getMajorVersion() && productInfo.getMinorVersion() > loaded.getMinorVersion()
      || productInfo.getMajorVersion() > loaded.getMajorVersion()
    ) {
      throw new SuffixedException(loaded.getMajorVersion()+""+loaded.getMinorVersion(), 
                         productInfo.getMajorVersion()+""+productInfo.getMinorVersion()+
                         (productInfo.getBuildLevel().equals("")?"":(""+productInfo.getBuildLevel())));
    }

  }


  static Class prefsClass;
  
  /**
   * Wraps ClassNotFoundException as a NoClassDefFoundError with the original as its cause, so
   * callers handle no checked exception.
   */
  static Class classForName( String cname) { try { return Class.forName(cname); } catch (ClassNotFoundException x) {throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(x);} }
  
  
  // Single characters get an extra XOR mask before decoding
  private static char[] stringToXorChars(String str) {
    char[] chars = str.toCharArray();
    // A one-character input is XORed with '!' here and then with '?' at index 0 in
    // xorCharsToString.
    if (chars.length == 1) chars[0] ^= '!';
    return chars;
  }
      
  // Decodes text masked with a repeating five-character XOR key
  private static String xorCharsToString(char[] chars) {
    // The key cycles by index mod 5, so index 7 uses 'F'. The array is changed in place, and
    // interning lets equal results share one instance.
    for (int i=0, len = chars.length; i<len; i++) {
      switch (i % 5) {
        case 0:    chars[i] ^= '?';    break;
        case 1:    chars[i] ^= 'Q';    break;
        case 2:    chars[i] ^= 'F';    break;
        case 3:    chars[i] ^= ')';    break;
        default:   chars[i] ^= '!';    break;
      }
    }
    return new String(chars).intern();
  }

}
