/*
 * Holds one three-axis reading with its timestamp and turns that timestamp into a Joda DateTime.
 */
package fi.landalor.sittingbreaktimer.model;

import org.joda.time.DateTime;

/**
 * One accelerometer reading. The timestamp is in nanoseconds, as a SensorEvent's is.
 */
public final class SensorMoment {

    private float x;
    private float y;
    private float z;
    private long timestamp;

    public SensorMoment(float x, float y, float z, long timestamp) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.timestamp = timestamp;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public DateTime getDateTime() {
        // Dividing by 1,000,000 turns nanoseconds into the milliseconds DateTime takes; for
        // example, 5,000,000,000 ns gives 5,000 ms, and the remainder is dropped.
        return new DateTime(timestamp / 1000000);
    }
}
