package com.wireguard.android.backend;

/**
 * Stand-in for WireGuard's Tunnel interface (com.wireguard:tunnel's GoBackend cannot run on the
 * JVM, see shared BUILD-NOTES): a named tunnel that the backend tells about its state changes.
 */
public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    /**
     * This enum has no TOGGLE, which the real Tunnel.State has alongside DOWN and UP.
     */
    enum State { DOWN, UP }
}
