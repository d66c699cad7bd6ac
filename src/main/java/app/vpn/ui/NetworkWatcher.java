/*
 * Connectivity callback that posts network-available and network-lost events onto the controller's
 * main handler as NetworkRecheckTask modes 0 and 1, so the watchdog state is touched only on that
 * thread.
 */
package app.vpn.ui;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final TunnelController owner;

    public NetworkWatcher(TunnelController controller) {
        this.owner = controller;
    }

    @Override
    public final void onAvailable(Network network) {
        this.owner.mainHandler.post(new NetworkRecheckTask(this, 0));
    }

    @Override
    public final void onLost(Network network) {
        this.owner.mainHandler.post(new NetworkRecheckTask(this, 1));
    }
}
