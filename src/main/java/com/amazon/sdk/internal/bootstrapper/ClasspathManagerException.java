package com.amazon.sdk.internal.bootstrapper;

/**
 * This class defines an exception that should be thrown by the ClasspathManager
 * when it cannot fulfill a request.
 */
public class ClasspathManagerException extends Exception {
	private static final long serialVersionUID = 1098374510515853787L;

	public ClasspathManagerException(final Throwable t) {
		super(t);
	}

    public ClasspathManagerException(final String message) {
        super(message);
    }
}
