/*
 * Runs on a worker for MainActivity. In mode 0 it starts a connection attempt from a list of
 * candidate links if that attempt is still current. In mode 1 it probes groups of servers and
 * posts the gathered latency samples back to the main handler.
 */
package app.vpn.ui;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import su.welnenix.vpn.MainActivity;

/**
 * Runs one of two jobs, fixed by which constructor was used. The constructors differ only in
 * parameter order: (activity, version, link, list) sets mode 0, and (activity, list, link,
 * version) sets mode 1.
 */
public final class ProbeTask implements Runnable {
    /**
     * 0 selects the connect branch. 1 reaches the default branch, because the switch names only
     * case 0.
     */
    public final int mode;

    public final MainActivity activity;
    public final List entries;
    public final String profileId;
    public final long version;

    public ProbeTask(MainActivity activity, long version, String link, List servers) {
        mode = 0;

        this.activity = activity;
        this.version = version;
        this.profileId = link;
        this.entries = servers;
    }

    @Override
    public void run() {
        List entries = this.entries;
        String profileId = this.profileId;

        switch (mode) {
            default: {
                MainActivity activity = this.activity;

                HashMap scores =
                        new HashMap<>();

                // Each entry value is a group of servers. Only the first server in the group is
                // probed, and the resulting sample is stored for every server in the group. An
                // empty group throws IndexOutOfBoundsException, which the ApiException handler
                // does not catch.
                for (Map.Entry entry : (List<Map.Entry>) entries) {
                    Server node =
                            (Server) ((List) entry
                                    .getValue())
                                    .get(0);

                    try {
                        TimedSample score =
                                activity
                                        .api
                                        .runSpeedTest(
                                                profileId,
                                                node.address
                                        );

                        // The sample is stamped with SystemClock.elapsedRealtime, the time since
                        // boot, taken when the probe returns.
                        LatencySample latencySample =
                                new LatencySample(
                                        score.timestamp,
                                        score.value,
                                        SystemClock
                                                .elapsedRealtime()
                                );

                        for (Server server : (List<Server>) entry.getValue()) {
                            scores.put(
                                    server.id,
                                    latencySample
                            );
                        }
                    } catch (ApiException e) {
                        // servers that fail the probe get no sample
                    }
                }

                // Posted to the main thread even when every probe failed; failed groups are simply
                // absent from the map.
                activity
                        .mainHandler
                        .post(
                                new TunnelTask(
                                        activity,
                                        version,
                                        scores,
                                        0
                                )
                        );
                return;
            }

            case 0: {
                MainActivity activity = this.activity;

                long attemptId = this.version;

                // If the attempt id has been superseded, this task does nothing, so a late task
                // cannot overwrite the state of a newer connection.
                if (activity.isConnectAttemptCurrent(attemptId)) {
                    activity.currentServer =
                            activity.serverCatalog == null
                                    ? null
                                    : activity
                                    .serverCatalog
                                    .findServer(profileId);

                    // In this branch, entries holds link strings. The index is reset to 0 to match
                    // entries.get(0) passed below, and an empty list throws
                    // IndexOutOfBoundsException.
                    activity.candidateLinks = entries;
                    activity.allowedIps = DefaultRoutes.IPV4_ALL_ROUTES;
                    activity.candidateIndex = 0;
                    activity.statusTextRes = 2131820942;

                    activity.startConnection(
                            attemptId,
                            (String) entries.get(0)
                    );
                }
                return;
            }
        }
    }

    /**
     * Sets the same fields as the first constructor, but selects the probing branch.
     */
    public ProbeTask(MainActivity activity, List servers, String link, long version) {
        mode = 1;

        this.activity = activity;
        this.entries = servers;
        this.profileId = link;
        this.version = version;
    }
}
