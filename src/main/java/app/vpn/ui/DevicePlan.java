package app.vpn.ui;

/**
 * The account's device plan: a limit of 5, or 10 with the extra pack, and the devices used.
 * owner and access describe this device; fromServer is false for the default plan that stands in
 * while the server sent none.
 */
public final class DevicePlan {
    public final int limit;
    public final int used;
    public final int extraDevices;
    public final long extraDevicesUntil;
    public final boolean owner;
    public final String access;
    public final boolean fromServer;

    public DevicePlan(int limit, int used, int extraDevices, long extraDevicesUntil, boolean owner, String access, boolean fromServer) {
        this.limit = limit;
        this.used = used;
        this.extraDevices = extraDevices;
        this.extraDevicesUntil = extraDevicesUntil;
        this.owner = owner;
        this.access = access;
        this.fromServer = fromServer;
    }
}
