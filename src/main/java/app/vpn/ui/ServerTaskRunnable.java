/*
 * Runs one of four generation-bound actions on the activity, chosen by phase. The actions are:
 * refresh status for a generation; run ActivityTask mode 3 if the session guard's generation still
 * matches; publish a pending session once; or release the payment gate and tell the user. Modes 1
 * and 2 read and change sessionGuard while holding its monitor, and both treat generation 0 as no
 * generation.
 */
package app.vpn.ui;

import su.welnenix.vpn.MainActivity;

public final class ServerTaskRunnable implements Runnable {

    public final int mode;

    public final MainActivity activity;
    public final long generation;

    public ServerTaskRunnable(
            MainActivity activity,
            long generation,
            int phase
    ) {
        this.mode = phase;
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final long generation = this.generation;

        switch (mode) {
            case 0: {
                activity.refreshStatus(generation);
                break;
            }

            case 1: {
                ValueGuard generations = activity.sessionGuard;
                // The task is built before the lock is taken but runs while the lock is held, so
                // the check and the run happen under the same lock.
                ActivityTask task = new ActivityTask(activity, 3);
                synchronized (generations) {
                    // A generation of 0 never matches, even when the guard's generation is also 0.
                    if (generation != 0L && generation == generations.generation) {
                        task.run();
                    }
                }
                break;
            }

            case 2: {
                ValueGuard generations = activity.sessionGuard;
                // Only the pending start of this generation may publish the session
                synchronized (generations) {
                    // Publishing requires the guard to be closed and its token to equal this
                    // non-zero generation; in any other case the runnable does nothing.
                    if (!generations.closed || generation == 0L || generation != generations.token) {
                        return;
                    }
                    // closed is cleared under the lock, so only one runnable per pending
                    // start gets past this point. Publishing happens after the lock is released.
                    generations.closed = false;
                }
                LaunchableAppRepository sessions = activity.sessionModel;
                PromotionState snapshot = (PromotionState) sessions.state;
                // The session is published from the model's current snapshot, not from values
                // captured when this runnable was created.
                sessions.publishSession(snapshot.plan, snapshot.provisional, true);
                if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showMessage(activity.getString(2131820880));
                }
                break;
            }

            default: {
                boolean released = activity.paymentGate.tryRelease(generation);
                // The message appears only if this call released the gate and the activity is
                // resumed and neither finishing nor destroyed.
                if (released && activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showMessage(activity.getString(2131820633));
                }
            }
        }
    }
}
