/*
 * Runs one of three steps chosen by kind, each first dropping itself when the state it was created
 * for is no longer current. Kind 0 marks the admin gate as held when the token and request still
 * match. Kind 1 exchanges a recovery code for an access token and stores the new session. Any
 * other kind, including the kind 2 set by the three-argument constructor, fetches tunnel profiles
 * for a connect attempt. Results return through mainHandler as ServerTaskRunnable, ProbeTask or
 * TunnelTask.
 */
package app.vpn.ui;

import android.os.Handler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedSet;

import su.welnenix.vpn.MainActivity;

public final class ConnectTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final long requestId;
    public final String code;

    public ConnectTask(MainActivity activity, String code, long requestId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.code = code;
        this.requestId = requestId;
    }

    public ConnectTask(MainActivity activity, long requestId, String pendingCode) {
        kind = 2;
        this.activity = activity;
        this.requestId = requestId;
        this.code = pendingCode;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                if (!activity.resumed || !activity.isCurrentToken(this.code)) {
                    return;
                }
                CounterGate gate = activity.adminGate;
                long expectedToken = this.requestId;
                // A request whose id no longer equals the gate's token was superseded, so the gate
                // is left untouched.
                if (expectedToken != gate.token) {
                    return;
                }
                gate.held = true;
                this.activity.refreshAdminViews();
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                String code = this.code;
                long attempt = this.requestId;
                try {
                    // A failure here goes to the catch and posts ServerTaskRunnable kind 2 without
                    // touching the guard or the store.
                    String accessToken = activity.api.recoverDeviceAccess(code, activity.identityStore.getInstallId(), MainActivity.getDeviceName());
                    ValueGuard guard = activity.sessionGuard;
                    synchronized (guard) {
                        // The session is written only while the guard is closed and waiting for
                        // this exact attempt, and attempt 0 never qualifies; returning here skips
                        // both follow-up posts.
                        if (!guard.closed || attempt == 0 || attempt != guard.token) {
                            return;
                        }
                        LinkedHashMap<String, String> session = new LinkedHashMap<>(4);
                        session.put("recovery_code", code);
                        session.put("access_token", accessToken);
                        session.put("pending_payment", null);
                        session.put("pending_device_payment", null);
                        activity.secureStore.putAllSecrets(session);
                        // Reopening the guard inside the lock makes a repeated or older result for
                        // this attempt fail the check above.
                        guard.closed = false;
                        guard.generation = attempt;
                    }
                    activity.mainHandler.post(new ServerTaskRunnable(activity, attempt, 1));
                }
                catch (Exception error) {
                    activity.mainHandler.post(new ServerTaskRunnable(activity, attempt, 2));
                }
                return;
            }
            default: {
                String code = this.code;
                MainActivity activity = this.activity;
                Handler handler = activity.mainHandler;
                long version = this.requestId;
                if (!activity.isConnectAttemptCurrent(version)) {
                    return;
                }
                try {
                    String accessToken = activity.requireAccessToken();
                    // Checked again after requireAccessToken, so an attempt superseded meanwhile
                    // stops before the profile request.
                    if (!activity.isConnectAttemptCurrent(version)) {
                        return;
                    }
                    XrayConfig profiles = activity.api.getXrayConfig(accessToken, code);
                    DeviceInfo exclusions = activity.configRepository.snapshot();
                    String wsUri = (String) profiles.first;
                    String realityUri = (String) profiles.second;
                    String trojanUri = (String) profiles.third;
                    SortedSet<String> directDomains = exclusions.excludedDomains;
                    java.util.ArrayList<String> tunnel = new java.util.ArrayList<>(3);
                    // Each profile URI is converted on its own, and a bad one is only skipped; a
                    // valid Reality URI still yields one config when the other two fail.
                    try {
                        tunnel.add(XrayProfiles.vlessWsUriToConfig(wsUri, directDomains));
                    }
                    catch (IllegalArgumentException ignored) {
                    }
                    try {
                        tunnel.add(XrayProfiles.vlessRealityUriToConfig(realityUri, directDomains));
                    }
                    catch (IllegalArgumentException ignored) {
                    }
                    try {
                        tunnel.add(XrayProfiles.trojanUriToConfig(trojanUri, directDomains));
                    }
                    catch (IllegalArgumentException ignored) {
                    }
                    // Setup fails only when all three conversions fail; TunnelTask maps this
                    // message to error_connect_server and retries it.
                    if (tunnel.isEmpty()) {
                        throw new IllegalArgumentException("xray_profile_invalid");
                    }
                    List<String> tunnels = Collections.unmodifiableList(tunnel);
                    handler.post(new ProbeTask(activity, version, code, tunnels));
                } catch (Exception error) {
                    // Device errors are not logged; any other failure is described with the
                    // profile_setup stage, and an empty description is not sent.
                    if (!(error instanceof ApiException)
                        || !XrayProfiles.isDeviceError(((ApiException) error).message)) {
                        String detail =
                            LogRedactor.describeWithDetail(error, "connection_stage=profile_setup");
                        if (!detail.isEmpty()) {
                            activity.executor.execute(new StartupRunnable(activity, detail, 1));
                        }
                    }
                    // Every failure, logged or not, ends in TunnelTask kind 1, which chooses
                    // between retrying and ending the attempt.
                    handler.post(new TunnelTask(activity, version, error, 1));
                }
            }
        }
    }
}
