package app.vpn.ui;

/**
 * One device of the account. state is the device's access ("active", "device_revoked" or
 * "device_slot_inactive"); lastSeenAt is null when the server has no activity time.
 */
public final class DeviceEntry {
    public final String id;
    public final String name;
    public final boolean current;
    public final boolean owner;
    public final String state;
    public final Long lastSeenAt;

    public DeviceEntry(String id, String name, boolean current, boolean owner, String state, Long lastSeenAt) {
        this.id = id;
        this.name = name;
        this.current = current;
        this.owner = owner;
        this.state = state;
        this.lastSeenAt = lastSeenAt;
    }
}
