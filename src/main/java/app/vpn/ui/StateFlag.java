/*
 * A mutable holder for one ready flag, shared by reference; it starts false.
 */
package app.vpn.ui;

public final class StateFlag {
    public boolean ready;
}
