/*
 * Orders server ids by their latency samples, looked up in a shared map. Freshness is judged
 * against one fixed time given at construction, so every comparison in a sort agrees.
 */
package app.vpn.ui;

import java.util.Comparator;
import java.util.HashMap;

public final class LatencyComparator implements Comparator {
    public final HashMap samples;
    public final long nowMillis;

    public LatencyComparator(HashMap samples, long nowMillis) {
        this.samples = samples;
        this.nowMillis = nowMillis;
    }

    @Override
    public int compare(Object first, Object second) {
        String firstId = (String) first;
        String secondId = (String) second;

        LatencySample firstSample = (LatencySample) samples.get(firstId);
        LatencySample secondSample = (LatencySample) samples.get(secondId);

        long nowMillis = this.nowMillis;
        boolean firstFresh =
                firstSample != null && firstSample.isFresh(nowMillis);
        boolean secondFresh =
                secondSample != null && secondSample.isFresh(nowMillis);

        // fresh samples sort first
        if (firstFresh != secondFresh) {
            return firstFresh ? -1 : 1;
        }

        // When both samples are stale or missing, the ids compare as equal, which leaves their
        // relative order to the sort.
        if (!firstFresh) {
            return 0;
        }

        // lower round-trip first, then higher score
        int latency = Long.compare(
                firstSample.rttMillis,
                secondSample.rttMillis
        );

        // Example: round trips of 40 and 80 give a negative result, so the 40 ms server comes
        // first. At equal round trips, scores of 0.9 and 0.5 are compared in reverse, which puts
        // 0.9 first.
        return latency != 0
                ? latency
                : Double.compare(
                secondSample.score,
                firstSample.score
        );
    }
}
