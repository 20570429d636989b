package com.lorsatia.compare;

import com.lorsatia.api.ConfigurationException;

public abstract class ComparatorFactory {

  protected ComparatorFactory() {
  }

  /**
   * Gets a new <code>ComparatorFactory</code> instance. The implementation class is read from a system property,
   * falling back to a default class, and is instantiated through its no-argument constructor.
   * 
   * @return The comparator factory.
   * @throws ConfigurationException
   *           Thrown if the named class cannot be loaded, instantiated or used as a <code>ComparatorFactory</code>.
   */
  public static ComparatorFactory getInstance() {
    String className = System.getProperty(FACTORY_PROPERTY, DEFAULT_FACTORY);
    ComparatorFactory result = null;

    Class<?> factoryClass;
    try {
      factoryClass = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new ConfigurationException(messagePrefix + className + "", e);
    }

    try {
      result = (ComparatorFactory) factoryClass.newInstance();
    } catch (InstantiationException e) {
      throw new ConfigurationException(messagePrefix + className + "", e);
    } catch (IllegalAccessException e) {
      throw new ConfigurationException(messagePrefix + className + "", e);
    } catch (ClassCastException e) {
      throw new ConfigurationException(messagePrefix + className + "", e);
    }

    return result;
  }

  /**
   * Creates a <code>XmlComparator</code> on a context.
   * 
   * @param context
   *          The context.
   * @return A <code>XmlComparator</code>.
   */
  public abstract XmlComparator createComparator(ComparisonContext context);

  /**
   * Creates a <code>XmlRenderer</code> on a context.
   * 
   * @param context
   *          The context.
   * @return A <code>XmlRenderer</code>.
   */
  public abstract XmlWriter createRenderer(ComparisonContext context);

  /** Name of the system property that indicates the implementation class of the factory to use. */
  private static final String FACTORY_PROPERTY = decode(prepare(""));
  /** Default implementation of the {@code ComparatorFactory}. */
  private static final String DEFAULT_FACTORY = decode(prepare(""));
  private static final String messagePrefix = decode(prepare(""));

private static char[] prepare(String s) {char[] a = s.toCharArray();if(a.length==1)a[0]^=0x21;return a;}

private static String decode(char[] a){for(int i=0,l=a.length;i<l;i++){a[i]^=new int[]{0x76,0x78,0x78,0x59,0x21}[i%5];}return new String(a).intern();}
}
