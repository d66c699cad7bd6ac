package app.vpn.ui;

import java.util.List;

/**
 * A pair of values tagged with a kind. Kind 6 is the server catalog: first is the automatic
 * server's id, second the List of Server. Kind 5 is the device list: first is the List of
 * DeviceEntry, second the DevicePlan.
 */
public final class ServerCatalog {
    public final Object first;
    public final int kind;
    public final Object second;

    public ServerCatalog(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    /** The server with this id, or null when the catalog does not list it. */
    public Server findServer(String id) {
        for (Server server : (List<Server>) second) {
            if (server.id.equals(id)) {
                return server;
            }
        }
        return null;
    }
}
