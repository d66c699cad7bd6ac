/*
 * Handles two startup follow-ups chosen by phase. Phase 0 resets the activity's connection and
 * status tracking and refreshes status, but only if message still equals the current token. Any
 * other phase sends message as a diagnostic using the access token and logs only the exception's
 * class name if delivery fails.
 */
package app.vpn.ui;

import android.util.Log;

import su.welnenix.vpn.MainActivity;

public final class StartupRunnable implements Runnable {

    public final int mode;

    public final MainActivity activity;
    public final String message;

    public StartupRunnable(
            MainActivity activity,
            String message,
            int phase
    ) {
        this.mode = phase;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final String message = this.message;

        switch (mode) {
            case 0: {
                if (activity.isCurrentToken(message)) {
                    // The session counter is incremented and the connecting flag, cached status,
                    // load flag and retry schedule are cleared, so the refresh below starts from
                    // an empty state.
                    activity.sessionCounter.incrementAndGet();
                    activity.connecting.set(false);
                    activity.lastStatus = null;
                    activity.lastStatusAt = 0;
                    activity.statusLoaded = false;
                    activity.retryPending = false;
                    activity.retryAt = 0;
                    if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.refreshStatus();
                    } else {
                        activity.refreshStatus();
                    }
                }
                break;
            }

            default: {
                try {
                    activity.api.sendDiagnostic(activity.requireAccessToken(), message);
                } catch (Exception e) {
                    // Only the exception's class name is logged, not its message, and the failure
                    // is not rethrown.
                    Log.w("ExampleVpn", "Xray startup diagnostic delivery failed: " + e.getClass().getSimpleName());
                }
            }
        }
    }
}
