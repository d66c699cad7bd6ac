/*
 * Resets the tunnel controller's connection state, starts the VPN service with a config and an
 * outbound list, and then arms a startup timeout. A new token from attemptTracker tags this
 * attempt; the service receives it, and XrayStateTask step 0 checks it after 24 seconds and
 * restarts the service if the core is still not running. If the service fails to start, the error
 * is recorded and the disconnect path runs instead.
 */
package app.vpn.ui;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import su.welnenix.vpn.XrayVpnService;

public final class ServiceStarter implements Runnable {
    public final String config;
    public final boolean fresh;
    public final List outbounds;
    public final TunnelController owner;

    public ServiceStarter(TunnelController owner, boolean fresh, String config, List outbounds) {
        this.owner = owner;
        this.fresh = fresh;
        this.config = config;
        this.outbounds = outbounds;
    }

    @Override
    public final void run() {
        TunnelController controller = this.owner;
        boolean fresh = this.fresh;
        String config = this.config;
        List outbounds = this.outbounds;
        controller.resetNetworkWatch();
        // When fresh is false, the backoff index and stamp go back to zero; when it is true, they
        // carry over.
        if (!fresh) {
            controller.backoff.index = 0;
            controller.backoff.stamp = 0L;
        }
        controller.serverName = config;
        // The list is copied, so later changes to the caller's list do not reach the controller.
        controller.listeners = new ArrayList(outbounds);
        controller.reconnecting = false;
        controller.starting = true;
        controller.pendingUiUpdate = false;
        controller.pendingTask.set(null);
        controller.pendingStop = false;
        controller.ready = false;
        controller.startTime = 0L;
        controller.lastError = null;
        controller.retryScheduler.reset();
        // The token is drawn only after all connection state has been reset.
        long token = controller.attemptTracker.next();
        try {
            XrayVpnService.start(controller.context, config, outbounds, token);
        } catch (RuntimeException e) {
            controller.starting = false;
            controller.lastError = LogRedactor.describeException(e);
            Log.w("TunnelApp", "Xray service start failed: " + controller.lastError);
            controller.handleDisconnect();
            return;
        }
        // The startup timeout is 24000 ms.
        controller.mainHandler.postDelayed(new XrayStateTask(controller, token, 0), 24000L);
    }
}
