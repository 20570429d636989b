package com.lorsatia.api;

/**
 * Creates the {@link Comparator comparators} of the library.
 */
public abstract class ComparatorFactory {

  /** Returns a new factory of the library's default comparator. */
  public static ComparatorFactory getInstance() {
    // Each call makes a new factory; none is cached.
    return new ComparatorFactoryImpl();
  }

  /** Returns a new comparator. */
  public abstract Comparator newComparator() throws ComparatorCreationException;
}
