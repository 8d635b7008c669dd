/*
 * A checked exception carrying both a message and a cause; it has no other constructors.
 */
package com.amazon.sdk.support;

public class AmazonSupportException extends Exception {
    private static final long serialVersionUID = 4812746935947351170L;
    public AmazonSupportException(String message, Throwable e) {
        super(message, e);
    }
}
