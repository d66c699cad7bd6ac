/*
 * Runnable that delivers a deferred probe result to the owner of the given attempt, passing the
 * attempt id, the nonce and the force flag.
 */
package app.vpn.ui;

public final class DeferredCheckTask implements Runnable {
    public final AttemptToken request;
    public final boolean force;

    public DeferredCheckTask(AttemptToken request, boolean force) {
        this.request = request;
        this.force = force;
    }

    @Override
    public final void run() {
        this.request.owner.onProbeResult(this.request.attemptId, this.request.nonce, this.force);
    }
}
