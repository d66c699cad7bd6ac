/*
 * Runs one of three jobs chosen by kind. Kind 0 starts a watchdog probe if its timer is still
 * current, arms a 30 s timeout as a kind-1 task and calls the secondary probe check. Kind 1 is
 * that timeout and reports a failed probe. Any other kind loads account data for MainActivity:
 * access token, session (with one token recovery on an auth failure), server catalog and selected
 * server. It then posts a PaymentCheckTask to the main handler, or an ActionTask2 on any
 * exception.
 */
package app.vpn.ui;

import android.os.Handler;

import su.welnenix.vpn.MainActivity;

public final class ConnectTask2 implements Runnable {


    /**
     * 0 starts a probe, 1 reports a probe timeout, and any other value runs the account load with
     * a MainActivity target.
     */
    public final int kind;
    public final long attemptId;
    /**
     * Holds the timer sequence for kind 0, the probe nonce for kind 1, and the armed generation
     * passed on to follow-up tasks otherwise.
     */
    public final long token;
    public final Object target;
    public ConnectTask2(Object target, long attemptId, long token, int kind) {
        super();
        this.kind = kind;
        this.target = target;
        this.attemptId = attemptId;
        this.token = token;
    }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TunnelWatchdog watchdog = (TunnelWatchdog)this.target;
                // Stale timer posts do nothing: resetNetworkWatch bumps sessionId and timerSeq, so
                // a task posted earlier fails the equality checks. A probe that is already running
                // also blocks a second one.
                if (watchdog.awaitingProbe) {
                    long sid = this.attemptId;
                    if (watchdog.sessionId == sid
                            && watchdog.timerSeq == this.token && !watchdog.probeActive) {
                        watchdog.probeActive = true;
                        // Each probe gets a fresh nonce one above the last, for example
                        // expectedSeq 4 gives nonce 5, which is stored back as expectedSeq.
                        long nonce = watchdog.expectedSeq + 1;
                        watchdog.expectedSeq = nonce;
                        // The timeout is posted before the check is called, so onProbeResult(sid,
                        // nonce, false) runs after 30 s whatever the check does.
                        watchdog.primaryProbe.owner.mainHandler.postDelayed(
                                new ConnectTask2(watchdog, sid, nonce, 1), 30000L);
                        try {
                            watchdog.secondaryProbe.check(
                                    new AttemptToken(watchdog, sid, nonce));
                        } catch (RuntimeException e) {
                            // A check that throws counts as a failed probe at once, without
                            // waiting for the timeout.
                            watchdog.onProbeResult(sid, nonce, false);
                        }
                    }
                }
                break;
            case 1:
                ((TunnelWatchdog)this.target).onProbeResult(this.attemptId, this.token, false);
                break;
            default:
                {
                    long attemptId = this.attemptId;
                    long armedGeneration = this.token;
                    MainActivity activity = (MainActivity)this.target;
                    Handler mainHandler = activity.mainHandler;
                    try {
                        // isCurrent is checked again after each token, session and recovery call.
                        // A superseded attempt then only calls finishLoad and posts no results.
                        if (!activity.loadTracker.isCurrent(attemptId)) {
                            activity.finishLoad(attemptId);
                            return;
                        }
                        ServerCatalog catalog = null;
                        String accountToken = activity.requireAccessToken();
                        if (!activity.loadTracker.isCurrent(attemptId)) {
                            activity.finishLoad(attemptId);
                            return;
                        }
                        SubscriptionPlan plan;
                        try {
                            plan = activity.api.getSession(accountToken);
                        } catch (ApiException authError) {
                            // Only auth failures go on to recovery. Any other ApiException reaches
                            // the outer catch and is posted as ActionTask2.
                            if (!XrayProfiles.isAuthFailure(authError)) {
                                throw authError;
                            }
                            // Rejected token: obtain a new one with the stored recovery code.
                            if (!activity.loadTracker.isCurrent(attemptId)) {
                                activity.finishLoad(attemptId);
                                return;
                            }
                            long oldVersion = activity.sessionGuard.getToken();
                            // A zero guard token leaves no version to replace, so the load ends
                            // without trying recovery.
                            if (oldVersion == 0L) {
                                activity.finishLoad(attemptId);
                                return;
                            }
                            String recoveryCode = activity.secureStore.getSecret("recovery_code");
                            // Without a stored recovery code this throws, which ends in the outer
                            // catch and an ActionTask2.
                            if (recoveryCode == null) {
                                throw new MissingRecoveryCodeException();
                            }

                            String freshToken = activity.api.recoverDeviceAccess(recoveryCode,
                                    activity.identityStore.getInstallId(), MainActivity.getDeviceName());
                            if (!activity.loadTracker.isCurrent(attemptId)) {
                                activity.finishLoad(attemptId);
                                return;
                            }
                            // The result picks the path: true posts a StartupRunnable with the
                            // fresh token and retries getSession with it, while false ends the
                            // load.
                            boolean replaced = activity.sessionGuard.runIfMatches(oldVersion, new TokenUpdateTask(
                                activity, accountToken, freshToken
                            ));
                            if (replaced) {
                                activity.mainHandler.post(new StartupRunnable(activity, freshToken, 0));
                            }
                            if (!replaced) {
                                activity.finishLoad(attemptId);
                                return;
                            }
                            // Only one retry is made. A second auth failure from this getSession
                            // is not caught here and goes to the outer catch.
                            accountToken = freshToken;
                            plan = activity.api.getSession(accountToken);
                        }
                        if (!activity.loadTracker.isCurrent(attemptId)) {
                            activity.finishLoad(attemptId);
                            return;
                        }
                        // The catalog is optional. On ApiException it stays null, and a
                        // well-formed saved server is then kept without checking the listing.
                        try {
                            catalog = activity.api.getServers();
                        } catch (ApiException ignored) {
                        }
                        // Fall back to automatic selection when the saved server is malformed or no longer listed.
                        String selectedServer = activity.secureStore.getSecret("selected_server");
                        // Accepts "auto" or 1 to 32 lowercase letters, digits and hyphens that
                        // start and end with a letter or digit. For example "de-1" passes, while
                        // "-de" or "DE1" fall back to "auto" only in memory. A listed-format name
                        // missing from the catalog is also deleted from the store.
                        if (selectedServer == null
                                || !selectedServer.matches("(?:auto|[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?)")) {
                            selectedServer = "auto";
                        } else if (!"auto".equals(selectedServer) && catalog != null
                                && catalog.findServer(selectedServer) == null) {
                            activity.secureStore.removeSecret("selected_server");
                            selectedServer = "auto";
                        }
                        // Every result of the load goes to the main handler in one task, together
                        // with attemptId and armedGeneration.
                        mainHandler.post(new PaymentCheckTask(
                                activity, attemptId, armedGeneration, accountToken, plan, catalog, selectedServer
                        ));
                    } catch (Exception e) {
                        // Any failure, including the rethrown ApiException and
                        // MissingRecoveryCodeException, is handed to the main handler as
                        // ActionTask2 kind 0.
                        mainHandler.post(new ActionTask2(
                                activity, e, attemptId, armedGeneration, 0));
                    }
                }
                break;
        }
    }
}
