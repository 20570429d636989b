package com.lorsatia.api;

/**
 * The base of the comparators that a {@link ComparatorFactory} hands out.
 */
abstract class AbstractComparator implements Comparator {
}
