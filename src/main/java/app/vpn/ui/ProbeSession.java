/*
 * Tracks one health probe round with a generation counter that completion tokens are compared
 * against. reset bumps the generation and clears the flags and timing. scheduleCompletion sends a
 * SessionTicket to the controller's executor only while the round is started and healthy and the
 * token still equals the generation.
 */
package app.vpn.ui;

public final class ProbeSession {
    public final HealthChecker primaryChecker;
    public final HealthChecker secondaryChecker;
    public final TunnelRef clock;
    public long generation;
    public boolean started;
    public boolean healthy;
    public boolean finished;
    public long startTime;
    public long elapsed;

    public ProbeSession(HealthChecker primary, HealthChecker secondary, TunnelRef clock) {
        this.primaryChecker = primary;
        this.secondaryChecker = secondary;
        this.clock = clock;
    }

    public final void reset() {
        this.generation++;
        this.started = false;
        this.healthy = false;
        this.finished = false;
        this.startTime = 0L;
        this.elapsed = 0L;
    }

    public final void scheduleCompletion(long token) {
        // For example, a token of 4 is ignored once reset has raised the generation to 5.
        if (this.started && this.healthy && this.generation == token) {
            SessionTicket ticket = new SessionTicket(this, token);
            TunnelController ctrl = this.secondaryChecker.owner;
            DispatchTask dispatch = new DispatchTask(ctrl, 2, ticket);
            ctrl.executor.execute(dispatch);
        }
    }
}
