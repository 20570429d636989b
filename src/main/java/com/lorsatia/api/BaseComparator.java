package com.lorsatia.api;

/**
 * The base of the comparison engine that a {@link DualSourceParser} drives.
 */
abstract class BaseComparator {
}
