/*
 * Main-thread reaction to a network change: in both modes the tunnel watchdog is asked to check in
 * 2000 ms, but only while it is waiting for a probe and none is running.
 */
package app.vpn.ui;

public final class NetworkRecheckTask implements Runnable {
    public final int mode;
    public final NetworkWatcher callback;

    public NetworkRecheckTask(NetworkWatcher watcher, int mode) {
        this.mode = mode;
        this.callback = watcher;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                TunnelWatchdog watchdog = this.callback.owner.watchdog;
                // No second check is scheduled while a probe is active, and nothing is scheduled
                // when no probe is awaited.
                if (watchdog.awaitingProbe && !watchdog.probeActive) {
                    watchdog.scheduleCheck(2000L);
                    return;
                }
                return;
            }
            default: {
                TunnelWatchdog watchdog = this.callback.owner.watchdog;
                if (watchdog.awaitingProbe && !watchdog.probeActive) {
                    watchdog.scheduleCheck(2000L);
                    return;
                }
                return;
            }
        }
    }
}
