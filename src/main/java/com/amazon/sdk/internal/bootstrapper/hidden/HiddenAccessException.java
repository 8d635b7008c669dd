package com.amazon.sdk.internal.bootstrapper.hidden;

/**
 * A hidden class loader member could not be reached by reflection.
 */
public class HiddenAccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public HiddenAccessException(final Throwable cause) {
		super(cause);
	}
}
