/*
 * Immutable pair of a timestamp and a measured value, returned by the speed test in
 * LatencyLabelTask.
 */
package app.vpn.ui;

public final class TimedSample {
    public final long timestamp;
    public final double value;

    public TimedSample(long timestamp, double value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
