/*
 * An immutable pair of a host string and a port number, with no validation of either.
 */
package app.vpn.ui;

public final class HostPort {
    public final String host;
    public final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
