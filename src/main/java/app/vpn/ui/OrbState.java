/*
 * Enumerates four states: OFF, LOADING, ON and LOCKED.
 */
package app.vpn.ui;

public enum OrbState {
    OFF,
    LOADING,
    ON,
    LOCKED
}
