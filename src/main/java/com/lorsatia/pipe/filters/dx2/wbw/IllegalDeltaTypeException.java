package com.lorsatia.pipe.filters.dx2.wbw;

public class IllegalDeltaTypeException extends Exception {

	/**
	 *	word by word comparison can only be one of A, B or A!=B. A=B will fail with
	 *	an exception of this type.
	 */
	private static final String message = "Word by word comparison does not support changes-only deltas.";

	/**
	 * Carries a fixed message, so callers cannot add detail about which delta was rejected.
	 */
	public IllegalDeltaTypeException() {
		super(message);
	}
}
