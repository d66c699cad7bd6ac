/*
 * Finishes a tunnel start or stop on the main handler. It acts on the controller only while
 * attemptTracker still matches attemptId, so results from older attempts are ignored. Kind 0,
 * posted by ActionTask2 once the core is published, also needs XrayVpnService.running. It marks
 * the tunnel UP, restarts the watchdog, registers the network callback and updates the
 * notification and activity. Other kinds reset the controller to DOWN, cancel the notification,
 * tell the activity and then run any queued follow-up task.
 */
package app.vpn.ui;

import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

import com.wireguard.android.backend.Tunnel;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.XrayVpnService;

/** Marks the tunnel up (kind 0) or down (other kinds) for the given start attempt. */
public final class TunnelStateTask implements Runnable {
    public final int kind;
    public final TunnelRef ref;
    public final long attemptId;

    public TunnelStateTask(TunnelRef ref, long attemptId, int kind) {
        this.kind = kind;
        this.ref = ref;
        this.attemptId = attemptId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TunnelRef ref = this.ref;
                long attemptId = this.attemptId;
                TunnelController tunnelController = ref.vpn;
                if (tunnelController.attemptTracker.matches(attemptId) && XrayVpnService.running) {
                    tunnelController.state = Tunnel.State.UP;
                    tunnelController.ready = true;
                    tunnelController.startTime = SystemClock.elapsedRealtime();
                    // The backoff stamp is set to the same start time, in elapsed-realtime
                    // milliseconds.
                    tunnelController.backoff.stamp = tunnelController.startTime;
                    TunnelWatchdog watchdog = tunnelController.watchdog;
                    // The watchdog restarts for this attempt: counters bumped, failures cleared,
                    // attemptId set to the attempt, and a probe awaited.
                    watchdog.sessionId += 1L;
                    watchdog.timerSeq += 1L;
                    watchdog.probeActive = false;
                    watchdog.failureCount = 0;
                    watchdog.attemptId = attemptId;
                    watchdog.awaitingProbe = true;
                    // The first watchdog check is scheduled 45000 ms (45 s) after the tunnel comes
                    // up.
                    watchdog.scheduleCheck(45000L);
                    // The callback is registered at most once. The flag is set only after
                    // registration succeeds, so a failure is retried on the next UP.
                    if (!tunnelController.networkCallbackRegistered) {
                        ConnectivityManager connectivityManager = tunnelController.connectivityManager;
                        if (connectivityManager != null) {
                            try {
                                connectivityManager.registerDefaultNetworkCallback(tunnelController.networkCallback);
                                tunnelController.networkCallbackRegistered = true;
                            } catch (RuntimeException e) {
                                Log.w("ExampleVpn", "Network observer unavailable: " + e.getClass().getSimpleName());
                            }
                        }
                    }
                    tunnelController.showConnectionNotification();
                    MainActivity mainActivity = tunnelController.activity;
                    if (mainActivity != null) {
                        mainActivity.onTunnelStateChanged(tunnelController.state);
                    }
                }
                return;
            }
            default: {
                TunnelRef ref = this.ref;
                long attemptId = this.attemptId;
                TunnelController tunnelController = ref.vpn;
                if (tunnelController.attemptTracker.matches(attemptId)) {
                    tunnelController.resetNetworkWatch();
                    tunnelController.reconnecting = false;
                    tunnelController.pendingStop = false;
                    tunnelController.state = Tunnel.State.DOWN;
                    tunnelController.ready = false;
                    tunnelController.startTime = 0L;
                    tunnelController.notificationManager.cancel(1701);
                    // Read before clearing, to tell whether this DOWN ended a start that was still
                    // in progress.
                    boolean wasStarting = tunnelController.starting;
                    tunnelController.starting = false;
                    // getAndSet(null) takes the queued task and empties the slot in one step, so
                    // the task runs at most once.
                    Runnable next = tunnelController.pendingTask.getAndSet(null);
                    MainActivity mainActivity = tunnelController.activity;
                    // A start that ended with no follow-up calls onTunnelStopped. If no activity
                    // is attached, pendingUiUpdate is set instead. In every other case an attached
                    // activity just gets the new state.
                    if (wasStarting && next == null) {
                        MainActivity currentActivity = tunnelController.activity;
                        if (currentActivity != null) {
                            currentActivity.onTunnelStopped();
                        } else {
                            tunnelController.pendingUiUpdate = true;
                        }
                    } else if (mainActivity != null) {
                        mainActivity.onTunnelStateChanged(tunnelController.state);
                    }
                    // The attempt is checked again because the activity callbacks above ran in
                    // between; the follow-up runs only if this attempt is still current.
                    if (next != null && tunnelController.attemptTracker.matches(attemptId)) {
                        next.run();
                    }
                }
                return;
            }
        }
    }
}
