package com.amazon.sdk.internal.bootstrapper;

/**
 * This class defines an exception that should be thrown by the AmazonPlatformService
 * when it cannot fulfill a request.
 */
public class AmazonPlatformServiceException extends Exception
{
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 5111574295631354784L;

	/**
	 * Constructs an instance of AmazonPlatformServiceException
	 * @param message
	 */
	public AmazonPlatformServiceException(final String message)
	{
		// Message-only form, for failures without an underlying exception.
		super(message);
	}

	/**
	 * Constructs an instance of AmazonPlatformServiceException
	 * @param cause
	 */
	public AmazonPlatformServiceException(final Throwable cause)
	{
		// Wraps an underlying failure and reuses its description as the message.
		super(cause);
	}

	/**
	 * Constructs an instance of AmazonPlatformServiceException
	 * @param message
	 * @param cause
	 */
	public AmazonPlatformServiceException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
