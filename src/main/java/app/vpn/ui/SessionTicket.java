/*
 * Immutable pair of a probe session and a long timestamp.
 */
package app.vpn.ui;

public final class SessionTicket {
	public final ProbeSession session;
	public final long         timestamp;
	public SessionTicket(ProbeSession session, long timestamp) { this.session = session; this.timestamp = timestamp; }
}
