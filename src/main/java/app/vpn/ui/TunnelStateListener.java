/*
 * Tunnel callback that posts the new state as DispatchTask kind 5 to the controller's main
 * handler, but only while activeAttempt is 0; changes during a start attempt are dropped.
 */
package app.vpn.ui;

import com.wireguard.android.backend.Tunnel;

/** Forwards tunnel state changes while no start attempt is active. */
public final class TunnelStateListener implements Tunnel {
    public final TunnelController vpn;

    public TunnelStateListener(TunnelController vpn) {
        this.vpn = vpn;
    }

    @Override
    public final String getName() {
        return "example";
    }

    @Override
    public final void onStateChange(Tunnel.State newState) {
        if (vpn.activeAttempt == 0L) {
            vpn.mainHandler.post(new DispatchTask(this, 5, newState));
        }
    }
}
