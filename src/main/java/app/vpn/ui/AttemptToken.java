/*
 * Immutable triple naming the watchdog, session id and probe nonce that one probe check was
 * started with.
 */
package app.vpn.ui;

public final class AttemptToken {
    public final TunnelWatchdog owner;
    public final long attemptId;
    public final long nonce;
    public AttemptToken(TunnelWatchdog owner, long attemptId, long nonce) {
        this.owner = owner;
        this.attemptId = attemptId;
        this.nonce = nonce;
    }
}
