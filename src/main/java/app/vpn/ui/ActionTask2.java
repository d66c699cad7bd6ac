/*
 * Runs one of four short steps chosen by kind, and each step first checks that its request,
 * session or start is still current. Kinds 0 and 1 act on MainActivity and update its UI. Kind 0
 * reports a load failure and always ends the load. Kind 1 refreshes the UI after releasing a
 * CounterGate. Kind 2 makes a blocking API call and posts UiActionTask or ServerTaskRunnable to
 * the main handler. Any other kind acts on XrayVpnService: it publishes the started core and posts
 * TunnelStateTask kind 0 to the tunnel controller's handler.
 */
package app.vpn.ui;

import android.content.ContextWrapper;
import android.os.Handler;

import libv2ray.CoreController;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.XrayVpnService;

/**
 * Small actions selected by kind: load failure (0), pending check refresh (1), background
 * query (2) and marking the Xray core as started (other kinds).
 */
public final class ActionTask2 implements Runnable {
    /**
     * Selects the branch in run(); the casts of context and value there assume the caller matched
     * kind to the object types it passed.
     */
    public final int kind;
    public final ContextWrapper context;
    /**
     * By kind: the load request id (0), the CounterGate token (1), the session id (2) or the start
     * id checked against generationGate (others).
     */
    public final long primaryId;
    public final Object value;
    /**
     * By kind: the session generation (0), the session id for sessionGuard (1), the request id (2)
     * or the tunnel attempt id (others).
     */
    public final long secondaryId;

    public ActionTask2(ContextWrapper context, long primaryId, Object value, long secondaryId, int kind) {
        this.kind = kind;
        this.context = context;
        this.primaryId = primaryId;
        this.value = value;
        this.secondaryId = secondaryId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.context;
                Exception error = (Exception) this.value;
                long requestId = this.primaryId;
                long sessionId = this.secondaryId;
                // Shows an error only if it is not a token mismatch, the load is still the current
                // one, the session generation is unchanged and the activity is resumed and alive;
                // otherwise the failure is dropped silently.
                if (!(error instanceof AccessTokenMismatchException) && activity.loadTracker.isCurrent(requestId)
                        && ((PromotionState) activity.sessionModel.state).generation == sessionId
                        && activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showMessage(activity.errorMessage(error));
                    activity.refreshUi();
                    activity.refreshStatus();
                }
                // Runs whatever the guard decided, so the tracker always releases this request.
                activity.finishLoad(requestId);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.context;
                // tryRelease is evaluated first, so the gate is released even when the session no
                // longer matches or the activity is gone; only the refresh depends on the later
                // checks.
                if (((CounterGate) this.value).tryRelease(this.primaryId) && activity.sessionGuard.matches(this.secondaryId)
                        && activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.refreshUi();
                }
                return;
            }
            case 2: {
                long sessionId = this.primaryId;
                String argument = (String) this.value;
                long requestId = this.secondaryId;
                MainActivity activity = (MainActivity) this.context;
                Handler handler = activity.mainHandler;
                try {
                    // A token that no longer belongs to sessionId becomes
                    // AccessTokenMismatchException and so takes the failure path.
                    String token = activity.requireAccessToken();
                    if (!activity.isSessionValid(sessionId, token)) {
                        throw new AccessTokenMismatchException();
                    }
                    String result = activity.api.createCheckoutSession(token, argument);
                    handler.post(new UiActionTask(activity, requestId, sessionId, token, result, argument));
                } catch (Exception e) {
                    // Every exception, including a token mismatch, posts ServerTaskRunnable kind 3
                    // with only the request id.
                    handler.post(new ServerTaskRunnable(activity, requestId, 3));
                }
                return;
            }
            default: {
                XrayVpnService service = (XrayVpnService) this.context;
                long startId = this.primaryId;
                CoreController core = (CoreController) this.value;
                long attemptId = this.secondaryId;
                // Both the start id and the core instance must match; a core replaced by a later
                // start is not published.
                if (service.generationGate.isCurrent(startId) && service.core == core) {
                    XrayVpnService.activeCore = core;
                    XrayVpnService.running = true;
                    // The static listener is read once into a local, so the null check and the
                    // post see the same value.
                    TunnelRef tunnelRef = XrayVpnService.listener;
                    if (tunnelRef != null) {
                        tunnelRef.vpn.mainHandler.post(new TunnelStateTask(tunnelRef, attemptId, 0));
                    }
                }
                return;
            }
        }
    }

    /**
     * Argument order differs from the first constructor: value comes before the two ids.
     * PaymentCheckTask uses it for kind 1, passing a CounterGate, requestId and sessionId.
     */
    public ActionTask2(MainActivity activity, Object value, long primaryId, long secondaryId, int kind) {
        this.kind = kind;
        this.context = activity;
        this.value = value;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }
}
