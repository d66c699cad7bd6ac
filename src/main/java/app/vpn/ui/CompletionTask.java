/*
 * Runnable that forwards a stored generation token to ProbeSession.scheduleCompletion. Both mode
 * values take the same path, and the session ignores a token that no longer matches its
 * generation.
 */
package app.vpn.ui;

public final class CompletionTask implements Runnable {
    public final int mode;
    public final ProbeSession owner;
    public final long token;

    public CompletionTask(ProbeSession session, long token, int mode) {
        this.mode = mode;
        this.owner = session;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                owner.scheduleCompletion(token);
                return;
            default:
                owner.scheduleCompletion(token);
                return;
        }
    }
}
