/*
 * Holds one latency summary in milliseconds (minimum, average, maximum and deviation), read from a
 * ping summary line or computed from timed probes.
 */
package com.sysaren.linkme.app.network.test;

public class NetDelayData {
    public double min;
    public double avg;
    public double max;
    public double dev;

    public NetDelayData(double min, double avg, double max, double dev) {
        this.min = min;
        this.avg = avg;
        this.max = max;
        this.dev = dev;
    }

    @Override
    public String toString() {
        return "NetDelayTestData{" +
                "min=" + min +
                ", avg=" + avg +
                ", max=" + max +
                ", dev=" + dev +
                '}';
    }
}
