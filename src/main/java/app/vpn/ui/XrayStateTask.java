/*
 * One step of the tunnel lifecycle, chosen by step, that acts on an attempt token or a start time.
 * Step 0 is the startup timeout, step 3 a disconnect for the current attempt, steps 1, 2 and 4
 * pass DOWN or UP with the token to setState, and any other step marks the tunnel connected, opens
 * a new probe round and queues step 2.
 */
package app.vpn.ui;

import com.wireguard.android.backend.Tunnel;

import su.welnenix.vpn.XrayVpnService;

public final class XrayStateTask implements Runnable {
    public final int step;
    public final TunnelController owner;
    public final long startedAt;

    public XrayStateTask(TunnelController controller, long startedAt, int step) {
        this.step = step;
        this.owner = controller;
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        switch (this.step) {
            case 0: {
                TunnelController controller = this.owner;
                long token = this.startedAt;
                // This runs only while the attempt is still current and the service has not
                // reported running; a newer attempt or a started core makes it do nothing.
                if (controller.attemptTracker.matches(token) && !XrayVpnService.running) {
                    controller.lastError = "xray_startup_timeout";
                    controller.restartVpnService();
                    return;
                }
                return;
            }
            case 1:
                this.owner.setState(this.startedAt, Tunnel.State.DOWN);
                return;
            case 2:
                this.owner.setState(this.startedAt, Tunnel.State.UP);
                return;
            case 3: {
                TunnelController controller = this.owner;
                // A disconnect queued for an attempt that no longer matches is dropped.
                if (controller.attemptTracker.matches(this.startedAt)) {
                    controller.handleDisconnect();
                    return;
                }
                return;
            }
            case 4:
                this.owner.setState(this.startedAt, Tunnel.State.DOWN);
                return;
            default: {
                TunnelController controller = this.owner;
                // In this step startedAt holds a start time, which is copied into the probe
                // session instead of being compared with attemptTracker.
                long startTime = this.startedAt;
                controller.resetNetworkWatch();
                controller.reconnecting = false;
                controller.pendingStop = false;
                controller.pendingUiUpdate = false;
                controller.pendingTask.set(null);
                controller.starting = false;
                controller.ready = false;
                controller.startTime = 0L;
                ProbeSession sessionState = controller.retryScheduler;
                // The session is set field by field instead of through reset because it must also
                // be marked started with this start time; the generation still increments, so
                // tokens from the previous round fail the match in scheduleCompletion.
                sessionState.generation++;
                sessionState.startTime = startTime;
                sessionState.elapsed = 0L;
                sessionState.started = true;
                sessionState.healthy = false;
                sessionState.finished = false;
                // The token is taken now, so UP is reported for a new attempt that makes the
                // earlier ones stale.
                controller.executor.execute(new XrayStateTask(controller, controller.attemptTracker.next(), 2));
                return;
            }
        }
    }
}
