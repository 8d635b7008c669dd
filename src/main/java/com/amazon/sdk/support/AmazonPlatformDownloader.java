package com.amazon.sdk.support;

/**
 * Downloads the platform package; the gate activity only holds a reference to one.
 */
public class AmazonPlatformDownloader {
}
