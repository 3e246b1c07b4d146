/*
 * Timing limits in nanoseconds for the download speed test: total duration, spacing between
 * reports, and the delay before the first sample.
 */
package com.sysaren.linkme.app.network.test;

public class NetTestConfig {

    // 11 seconds
    public static final Double maxDurationNanos = 11.0 * 1E9;
    // 50 milliseconds
    public static final Double reportIntervalNanos = 50.0 * 1E6;
    // 1 seconds
    public static final Double sampleIntervalNanos = 1.0 * 1E9;

    enum StorageType {
        RAM_STORAGE,
        FILE_STORAGE
    }
}
