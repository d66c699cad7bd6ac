package app.vpn.ui;

import android.os.Handler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedSet;

import su.welnenix.vpn.MainActivity;

/**
 * kind 0 resumes start, kind 1 recovers an account from a code and posts the result to the main
 * handler, and other values build tunnel profiles.
 */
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
                MainActivity activity2 = this.activity;
                if (!activity2.resumed || !activity2.isCurrentToken(this.code)) {
                    return;
                }
                CounterGate gate2 = activity2.adminGate;
                long expectedToken = this.requestId;
                // Only the start whose token matches the gate continues, and it marks the gate
                // held first.
                if (expectedToken != gate2.token) {
                    return;
                }
                gate2.held = true;
                this.activity.refreshAdminViews();
                return;
            }
            case 1: {
                MainActivity activity3 = this.activity;
                String code2 = this.code;
                long attempt = this.requestId;
                try {
                    String accessToken = activity3.api.recoverDeviceAccess(code2, activity3.deviceInfo.getInstallId(), MainActivity.getDeviceName());
                    ValueGuard guard = activity3.sessionGuard;
                    synchronized (guard) {
                        // The result is stored only while the guard is closed and still expects
                        // this attempt. An attempt of 0 is never accepted.
                        if (!guard.closed || attempt == 0 || attempt != guard.token) {
                            return;
                        }
                        // Code, token and cleared pending payments are written together while
                        // holding the guard lock.
                        LinkedHashMap<String, String> session = new LinkedHashMap<>(4);
                        session.put("recovery_code", code2);
                        session.put("access_token", accessToken);
                        session.put("pending_payment", null);
                        session.put("pending_device_payment", null);
                        activity3.secureStore.putAllSecrets(session);
                        // Reopens the guard and records this attempt as its generation.
                        guard.closed = false;
                        guard.generation = attempt;
                    }
                    activity3.mainHandler.post(new ServerTaskRunnable(activity3, attempt, 1));
                }
                catch (Exception error) {
                    // Any failure, including one from the store write, is posted as a failure
                    // result.
                    activity3.mainHandler.post(new ServerTaskRunnable(activity3, attempt, 2));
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
                    String vpnId = activity.requireAccessToken();
                    // Checked again after obtaining the token, since the attempt may have been
                    // superseded in between.
                    if (!activity.isConnectAttemptCurrent(version)) {
                        return;
                    }
                    XrayConfig profiles = activity.api.getXrayConfig(vpnId, code);
                    DeviceInfo servers = activity.catalogStore.snapshot();
                    String wsUri = (String) profiles.first;
                    String realityUri = (String) profiles.second;
                    String trojanUri = (String) profiles.third;
                    SortedSet<String> resolvable = servers.excludedDomains;
                    java.util.ArrayList<String> tunnel = new java.util.ArrayList<>(3);
                    // Each profile type is parsed separately, so an unparseable one is skipped and
                    // the others remain usable.
                    try {
                        tunnel.add(XrayProfiles.vlessWsUriToConfig(wsUri, resolvable));
                    }
                    catch (IllegalArgumentException ignored) {
                    }
                    try {
                        tunnel.add(XrayProfiles.vlessRealityUriToConfig(realityUri, resolvable));
                    }
                    catch (IllegalArgumentException ignored) {
                    }
                    try {
                        tunnel.add(XrayProfiles.trojanUriToConfig(trojanUri, resolvable));
                    }
                    catch (IllegalArgumentException ignored) {
                    }
                    // When none is usable, this message makes TunnelTask treat the failure as
                    // retryable.
                    if (tunnel.isEmpty()) {
                        throw new IllegalArgumentException("xray_profile_invalid");
                    }
                    List<String> tunnels = Collections.unmodifiableList(tunnel);
                    handler.post(new ProbeTask(activity, version, code, tunnels));
                } catch (Exception error) {
                    Exception requestError = error;
                    // Device errors are not logged. Other errors are logged with the stage on the
                    // executor, off this path.
                    if (!(requestError instanceof ApiException)
                        || !XrayProfiles.isDeviceError(((ApiException) requestError).message)) {
                        String detail =
                            LogRedactor.describeWithDetail(requestError, "connection_stage=profile_setup");
                        if (!detail.isEmpty()) {
                            activity.executor.execute(new StartupRunnable(activity, detail, 1));
                        }
                    }
                    // Every failure goes to TunnelTask kind 1 on the main thread for message and
                    // retry handling.
                    handler.post(new TunnelTask(activity, version, (Exception) requestError, 1));
                }
            }
        }
    }
}
