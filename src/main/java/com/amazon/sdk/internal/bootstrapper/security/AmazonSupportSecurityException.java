package com.amazon.sdk.internal.bootstrapper.security;

public class AmazonSupportSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public AmazonSupportSecurityException(final String message) {
		super(message);
	}
}
