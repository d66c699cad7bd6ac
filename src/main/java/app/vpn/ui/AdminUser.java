package app.vpn.ui;

/**
 * One user of the admin users list. ip and observedAt (epoch seconds) are both null when the user
 * has not requested a configuration yet; until is the subscription end, 0 when there is none.
 */
public final class AdminUser {
    public final String id;
    public final String name;
    public final String ip;
    public final Long observedAt;
    public final boolean active;
    public final long until;

    public AdminUser(String id, String name, String ip, Long observedAt, boolean active, long until) {
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.observedAt = observedAt;
        this.active = active;
        this.until = until;
    }
}
