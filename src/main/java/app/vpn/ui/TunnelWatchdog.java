/*
 * Monitors a running tunnel by scheduling health probes on the main handler and reacting to their
 * results. A result counts only if a probe is awaited and active and its session and sequence
 * match the current ones. A healthy result clears the failure count and schedules the next check
 * in 45 s. One failure triggers a recheck after 5 s. A second failure in a row restarts the
 * tunnel, up to twice, before the watchdog records an error and disconnects.
 */
package app.vpn.ui;

import android.os.SystemClock;

import com.wireguard.android.backend.Tunnel;

import java.util.ArrayList;

import su.welnenix.vpn.MainActivity;

public final class TunnelWatchdog {
    public final HealthChecker primaryProbe;
    public final HealthChecker secondaryProbe;
    public final TunnelRef owner;
    public boolean probeActive;
    public boolean awaitingProbe;
    public long attemptId;
    public int failureCount;
    public long timerSeq;
    public long sessionId;
    public long expectedSeq;

    public TunnelWatchdog(HealthChecker primaryProbe, HealthChecker secondaryProbe,
                          TunnelRef owner) {
        this.primaryProbe = primaryProbe;
        this.secondaryProbe = secondaryProbe;
        this.owner = owner;
    }

    public void onProbeResult(long sessionId, long sequence, boolean healthy) {
        if (!awaitingProbe || !probeActive || this.sessionId != sessionId
                || expectedSeq != sequence) {
            return;
        }

        // Clearing probeActive consumes the result, so a repeated delivery of the same sequence is
        // dropped by the check above.
        probeActive = false;
        if (healthy) {
            failureCount = 0;

            TunnelController vpn = owner.vpn;
            // A healthy tunnel resets the restart budget once the last restart is old enough
            if (vpn.attemptTracker.matches(attemptId)) {
                IdStamp restarts = vpn.backoff;
                // For example, a last restart 130000 ms ago resets the count to 0, while one 60000
                // ms ago keeps it.
                if (SystemClock.elapsedRealtime() - restarts.stamp >= 120000L) {
                    restarts.index = 0;
                }
            }

            if (awaitingProbe && this.sessionId == sessionId) {
                scheduleCheck(45000L);
            }

            return;
        }

        failureCount++;
        if (failureCount >= 2) {
            // Stops any further results from being accepted.
            awaitingProbe = false;

            TunnelController vpn = owner.vpn;
            if (vpn.attemptTracker.matches(attemptId) && !vpn.pendingStop && vpn.isConnected()) {
                String profileId = vpn.serverName;
                if (profileId != null) {
                    ArrayList links = vpn.listeners;
                    if (links != null) {
                        IdStamp restarts = vpn.backoff;
                        int count = restarts.index;
                        // Restart the tunnel at most twice before giving up
                        if (count < 2) {
                            count++;
                            restarts.index = count;
                            vpn.ready = false;
                            MainActivity activity = vpn.activity;
                            if (activity != null) {
                                activity.onTunnelStateChanged(Tunnel.State.UP);
                            }
                            // Marks the tunnel not ready, reports the state to the activity, and
                            // runs the restart on the executor with code 3.
                            vpn.executor.execute(new ActionTask(vpn, profileId, links, 3));
                            return;
                        }
                    }
                }
                // Reached when the restart budget is used up, or when the server name or the
                // listener list is null.
                vpn.lastError = "xray_runtime_unhealthy";
                vpn.disconnect();
            }
        } else {
            scheduleCheck(5000L);
        }
    }

    public void scheduleCheck(long delayMs) {
        long session = sessionId;
        // Each scheduled check gets a new sequence number and the session that was current at
        // scheduling time, so results from older timers can be told apart.
        timerSeq++;
        long schedule = timerSeq;
        primaryProbe.owner.mainHandler.postDelayed(
                new ConnectTask2(this, session, schedule, 0), delayMs);
    }
}
