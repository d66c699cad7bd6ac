/*
 * Starts at most one background health check of the running core at a time and reports the outcome
 * through a ViewSyncTask built for the attempt. The shared healthCheckRunning flag guards the
 * single check; every early exit posts false, and a failed thread start also releases the flag.
 */
package app.vpn.ui;

import libv2ray.CoreController;

import su.welnenix.vpn.XrayVpnService;

public final class HealthChecker {
    public final TunnelController owner;

    public HealthChecker(TunnelController controller) {
        this.owner = controller;
    }

    public void check(AttemptToken attempt) {
        TunnelController controller = this.owner;
        controller.getClass();
        ViewSyncTask viewSyncTask = new ViewSyncTask(controller, attempt);
        CoreController coreController = XrayVpnService.activeCore;
        if (!XrayVpnService.running || coreController == null) {
            viewSyncTask.postResult(false);
            return;
        }
        // compareAndSet claims the flag atomically; when another check already holds it, this
        // attempt reports false instead of waiting.
        if (!XrayVpnService.healthCheckRunning.compareAndSet(false, true)) {
            viewSyncTask.postResult(false);
            return;
        }
        Thread thread = new Thread(new DispatchTask(coreController, 6, viewSyncTask), "tunnel-xray-health");
        // A daemon thread does not keep the process alive while the check is pending.
        thread.setDaemon(true);
        try {
            thread.start();
        } catch (RuntimeException e) {
            XrayVpnService.healthCheckRunning.set(false);
            viewSyncTask.postResult(false);
        }
    }
}
