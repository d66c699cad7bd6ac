/*
 * Carries out three steps of the pending-payment flow on MainActivity; the constructor used fixes
 * the kind. Kind 0 is a blocking check. It reads the pending record and token from secureStore,
 * verifies the session and fetches the invoice. It then posts PaymentTask for paid, a kind 2
 * PaymentCheckTask for expired, UiActionTask for still pending, or PaymentDeviceRunnable on
 * failure. Kind 1 applies a loaded plan and catalog if the load is still current, then reschedules
 * the periodic payment checks. Kind 2 clears the pending record once its gate release and session
 * check pass.
 */
package app.vpn.ui;

import android.os.Handler;

import com.wireguard.android.backend.Tunnel;

import su.welnenix.vpn.MainActivity;

/**
 * Checks a pending payment (kind 0), applies a freshly loaded plan (kind 1) or finishes an
 * expired payment (kind 2).
 */
public final class PaymentCheckTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    /**
     * The id released through the CounterGate (kinds 0 and 2) or checked against loadTracker and
     * passed to finishLoad (kind 1).
     */
    public final long requestId;
    public final long sessionId;
    /**
     * The pending-record key for kind 0, and the access token for kinds 1 and 2.
     */
    public final String primaryText;
    /**
     * target and payload change type by kind. target is a CounterGate for kinds 0 and 2 and a
     * SubscriptionPlan for kind 1. payload is a Runnable, a ServerCatalog or the pending String.
     * The casts in run() rely on this.
     */
    public final Object target;
    public final Object payload;
    /**
     * The expected product id for kind 0, the selected catalog key for kind 1 and the
     * pending-record key for kind 2.
     */
    public final String secondaryText;

    /**
     * Builds the kind 1 task that applies a loaded plan and catalog.
     */
    public PaymentCheckTask(MainActivity activity, long requestId, long sessionId, String token, SubscriptionPlan plan, ServerCatalog catalog, String catalogKey) {
        this.kind = 1;
        this.activity = activity;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.primaryText = token;
        this.target = plan;
        this.payload = catalog;
        this.secondaryText = catalogKey;
    }

    /**
     * Builds the kind 0 task; onPending is passed on to UiActionTask or PaymentDeviceRunnable.
     */
    public PaymentCheckTask(MainActivity activity, String pendingKey, CounterGate store, long requestId, long sessionId, String productId, Runnable onPending) {
        this.kind = 0;
        this.activity = activity;
        this.primaryText = pendingKey;
        this.target = store;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.secondaryText = productId;
        this.payload = onPending;
    }

    /**
     * Builds the kind 2 task, which kind 0 posts when the invoice status is "expired".
     */
    public PaymentCheckTask(MainActivity activity, CounterGate store, long requestId, long sessionId, String token, String pendingKey, String pending) {
        this.kind = 2;
        this.activity = activity;
        this.target = store;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.primaryText = token;
        this.secondaryText = pendingKey;
        this.payload = pending;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                String pendingKey = this.primaryText;
                CounterGate store = (CounterGate) this.target;
                long requestId = this.requestId;
                long sessionId = this.sessionId;
                String productId = this.secondaryText;
                Runnable onPending = (Runnable) this.payload;
                String token = null;
                String pending = null;
                try {
                    // Both secrets are read under one lock, so the pending record and the token
                    // come from the same state of the store.
                    synchronized (activity.secureStore) {
                        pending = activity.secureStore.getSecret(pendingKey);
                        token = activity.secureStore.getSecret("access_token");
                    }
                    if (pending == null) {
                        // With no pending record there is nothing to check; ActionTask2 kind 1
                        // releases the gate and refreshes the UI.
                        activity.mainHandler.post(new ActionTask2(activity, store, requestId, sessionId, 1));
                        return;
                    }
                    if (token == null) {
                        // No stored token: one is obtained and must still equal the stored value
                        // under the lock. The pending record is read again because it may have
                        // changed since the first read.
                        token = activity.requireAccessToken();
                        synchronized (activity.secureStore) {
                            if (!token.equals(activity.secureStore.getSecret("access_token"))) {
                                throw new AccessTokenMismatchException();
                            }
                            pending = activity.secureStore.getSecret(pendingKey);
                        }
                        if (pending == null) {
                            throw new IllegalArgumentException("pending_payment_missing");
                        }
                    }
                    if (!activity.isSessionValid(sessionId, token)) {
                        throw new AccessTokenMismatchException();
                    }
                    // The stored record is parsed against the token; a null result or a different
                    // product id counts as a missing payment.
                    SavedStateController saved = SavedStateController.parsePendingPayment(pending, token);
                    if (saved == null || !productId.equals((String) saved.savedStateRegistry)) {
                        throw new IllegalArgumentException("pending_payment_missing");
                    }
                    // The invoice is looked up by the id taken from the parsed record, and its
                    // product must match too.
                    InvoiceStatus payment = activity.api.getInvoice(token, (String) saved.owner);
                    if (!productId.equals(payment.productId)) {
                        throw new IllegalArgumentException("pending_payment_product_mismatch");
                    }
                    // When the record is attached and the invoice is "active", the record is
                    // rewritten with the invoice id. It is written only while sessionGuard still
                    // matches, and a false result is treated as a token mismatch. Control then
                    // falls through to the status checks below.
                    if (saved.attached && "active".equals(payment.status)) {
                        String updatedPending = SavedStateController.buildPendingPayment(token, payment.id, productId);
                        if (!activity.sessionGuard.runIfMatches(sessionId, new TokenCheckedAction(activity, token, pendingKey, updatedPending))) {
                            throw new AccessTokenMismatchException();
                        }
                    }
                    if ("paid".equals(payment.status)) {
                        activity.mainHandler.post(new PaymentTask(activity, payment, store, requestId, sessionId, token, pending, pendingKey));
                        return;
                    }
                    if ("expired".equals(payment.status)) {
                        activity.mainHandler.post(new PaymentCheckTask(activity, store, requestId, sessionId, token, pendingKey, pending));
                        return;
                    }
                    // Any other status, including "active", means the payment is still pending.
                    activity.mainHandler.post(new UiActionTask(activity, store, requestId, sessionId, token, onPending));
                    return;
                } catch (Exception e) {
                    // Reports the token and pending value read so far together with the failure.
                    activity.mainHandler.post(new PaymentDeviceRunnable(activity, requestId, sessionId, token, pending, e, store, pendingKey, onPending));
                    return;
                }
            }
            case 1: {
                MainActivity activity = this.activity;
                long requestId = this.requestId;
                long sessionId = this.sessionId;
                String token = this.primaryText;
                SubscriptionPlan plan = (SubscriptionPlan) this.target;
                ServerCatalog catalog = (ServerCatalog) this.payload;
                String catalogKey = this.secondaryText;
                // All three must hold: the load is current, the session generation is unchanged
                // and the token is still the current one. Otherwise nothing is applied, but the
                // load is still finished below.
                if (activity.loadTracker.isCurrent(requestId)
                        && ((PromotionState) activity.sessionModel.state).generation == sessionId
                        && activity.isCurrentToken(token)) {
                    // Plan state is stored and published whether or not the activity is visible;
                    // only the UI work below needs it resumed.
                    activity.planUnconfirmed = false;
                    activity.subscriptionPlan = plan;
                    activity.applyPlan(plan);
                    activity.sessionModel.publishSession(plan, false, false);
                    if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.serverCatalog = catalog;
                        activity.selectedServer = catalogKey;
                        activity.refreshUi();
                        // The tunnel is stopped when it is UP and the plan is inactive or its
                        // device status code is not 2.
                        if ((!plan.active || XrayProfiles.deviceStatusCodeFromInfo(plan, null) != 2) && activity.tunnelController.state == Tunnel.State.UP) {
                            activity.stopTunnel();
                        }
                        activity.refreshUi();
                        CounterGate activation = activity.adminGate;
                        // Marks activation data stale and bumps its token. AdminStatusTask
                        // gets the new value so its result is tied to this load.
                        activation.held = false;
                        long generation = activation.token += 1L;
                        activity.refreshAdminViews();
                        // Admin status is only fetched in the background when the stored marker is
                        // set; its result is tied to the generation taken above.
                        if (activity.prefs.getBoolean("admin_access_marker", false)) {
                            String deviceId = activity.identityStore.getInstallId();
                            activity.executor.execute(new AdminStatusTask(activity, token, deviceId, generation, 1));
                        }
                        activity.applyServerCatalog(token, catalog);
                        // removeCallbacks before postDelayed keeps at most one queued copy of each
                        // check. The two checks run 300 ms and 450 ms after this load.
                        if (activity.resumed) {
                            Handler handler = activity.mainHandler;
                            Runnable refresh = activity.paymentCheckTask;
                            handler.removeCallbacks(refresh);
                            handler.postDelayed(refresh, 300L);
                        }
                        if (activity.resumed) {
                            Handler handler = activity.mainHandler;
                            Runnable refresh = activity.devicePaymentCheckTask;
                            handler.removeCallbacks(refresh);
                            handler.postDelayed(refresh, 450L);
                        }
                    }
                }
                // Runs on every path, so the request is always released from the tracker.
                activity.finishLoad(requestId);
                return;
            }
            default: {
                MainActivity activity = this.activity;
                CounterGate gate = (CounterGate) this.target;
                // tryRelease runs first, so the gate is released even when the session check then
                // fails.
                if (gate.tryRelease(this.requestId) && activity.isSessionValid(this.sessionId, this.primaryText)) {
                    // The record is cleared by key together with the pending value this check
                    // read.
                    activity.clearPendingPayment(this.secondaryText, (String) this.payload);
                    if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                        // The message and refresh are skipped when the activity is not visible,
                        // but the record is cleared anyway.
                        activity.showMessage(activity.getString(2131820864));
                        activity.refreshUi();
                    }
                }
                return;
            }
        }
    }
}
