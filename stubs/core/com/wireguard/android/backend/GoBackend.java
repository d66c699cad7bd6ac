package com.wireguard.android.backend;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the WireGuard GoBackend that TunnelController calls (the served one has neither
 * ForegroundNotification nor this constructor, and its native library cannot load on the JVM).
 * No tunnel is built: setState records the state of each tunnel and tells the tunnel when it
 * changes.
 */
public final class GoBackend {
    public final Context context;
    public final ForegroundNotification notification;
    private final Map<String, Tunnel.State> states = new HashMap<>();

    public GoBackend(Context context, ForegroundNotification notification) {
        this.context = context;
        this.notification = notification;
    }

    /** config is WireGuard's Config in the real backend; the app always passes null. */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Object config)
            throws Exception {
        // A tunnel the backend has not seen is down.
        Tunnel.State previous = states.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
        // config is never read, so UP with the app's null config is simply recorded; the real
        // GoBackend sets the tunnel up from its Config.
        states.put(tunnel.getName(), state);
        if (previous != state) {
            tunnel.onStateChange(state);
        }
        return state;
    }

    /** The notification the backend's service shows while a tunnel is up. */
    public static final class ForegroundNotification {
        public final String channelId;
        public final int notificationId;
        public final int smallIcon;
        public final int color;
        public final String title;
        public final String text;

        public ForegroundNotification(String channelId, int notificationId, int smallIcon,
                                      int color, String title, String text) {
            this.channelId = channelId;
            this.notificationId = notificationId;
            this.smallIcon = smallIcon;
            this.color = color;
            this.title = title;
            this.text = text;
        }
    }
}
