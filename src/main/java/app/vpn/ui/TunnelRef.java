package app.vpn.ui;

/** Reference to the tunnel controller held by the VPN service. */
public final class TunnelRef {
    /**
     * Set once in the constructor; tasks read it on each run.
     */
    public final TunnelController vpn;

    public TunnelRef(TunnelController vpn) {
        this.vpn = vpn;
    }
}
