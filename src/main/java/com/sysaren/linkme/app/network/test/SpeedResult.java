package com.sysaren.linkme.app.network.test;

/**
 * Both values are in Mbit/s: speed covers the span since the previous report, averageSpeed the
 * whole run since the first byte.
 */
public class SpeedResult {
    public float speed;
    public float averageSpeed;

    public SpeedResult(float speed, float averageSpeed) {
        this.speed = speed;
        this.averageSpeed = averageSpeed;
    }

    @Override
    public String toString() {
        return "SpeedResult{" +
                "speed=" + speed +
                ", averageSpeed=" + averageSpeed +
                '}';
    }
}
