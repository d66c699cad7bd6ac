/*
 * Pairs an owner object with an enabled flag and a copy-on-write list of cancellables; the
 * MainActivity constructor delegates to the boolean one, so the list is created either way.
 */
package app.vpn.ui;

import java.util.concurrent.CopyOnWriteArrayList;

import su.welnenix.vpn.MainActivity;

/**
 * kind 0 holds a MainActivity and starts enabled.
 */
public final class ActivityCallbackHolder {
    public int kind;
    public Object owner;
    public boolean enabled;
    public final CopyOnWriteArrayList cancellables;

    public ActivityCallbackHolder(boolean enabled) {
        this.enabled = enabled;
        this.cancellables = new CopyOnWriteArrayList<>();
    }

    public ActivityCallbackHolder(MainActivity a) {
        this(true);
        this.kind = 0;
        this.owner = a;
    }
}
