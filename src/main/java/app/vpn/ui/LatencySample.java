/*
 * Holds one probe result. isFresh requires a positive round trip, a non-negative score and an age
 * of 0 to 120000 ms: a sample captured at 1000 is fresh at 121000 and stale at 121001.
 */
package app.vpn.ui;

public final class LatencySample {
    public final long rttMillis;
    public final double score;
    public final long timestampMillis;

    public LatencySample(long rttMillis, double score, long timestampMillis) {
        this.rttMillis = rttMillis;
        this.score = score;
        this.timestampMillis = timestampMillis;
    }

    public boolean isFresh(long nowMillis) {
        return rttMillis > 0L
                && score >= 0.0d
                && nowMillis >= timestampMillis
                && nowMillis - timestampMillis <= 120_000L;
    }
}
