/*
 * Two flags, running and cancelled, cleared together by reset.
 */
package app.vpn.ui;

public final class FlagState
{
    public boolean running;
    public boolean cancelled;

    public final void reset()
    {
        running = false;
        cancelled = false;
    }
}
