package app.vpn.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import su.welnenix.vpn.MainActivity;

import android.os.SystemClock;

import com.wireguard.android.backend.Tunnel;

import libv2ray.CoreController;

import su.welnenix.vpn.XrayVpnService;

/**
 * Hands a payload to a target on another thread; kind picks the job: 6 is the Xray health probe
 * (HealthChecker), 5 a backend state change (TunnelStateListener), 2 the completion check of a
 * probe session (ProbeSession) and 1 the latency probe of the server catalog (ActivityTask 8).
 */
public final class DispatchTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public DispatchTask(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                ViewSyncTask result = (ViewSyncTask) payload;
                boolean healthy;
                try {
                    // The same readiness request XrayTask 0 makes; a negative delay is a failure.
                    healthy = ((CoreController) target)
                            .measureDelay("https://www.cloudflare.com/cdn-cgi/trace") >= 0L;
                } catch (Exception e) {
                    healthy = false;
                } finally {
                    XrayVpnService.healthCheckRunning.set(false);
                }
                result.postResult(healthy);
                return;
            }
            case 5:
                // Token 0 matches any attempt: a change the backend reports on its own applies.
                ((TunnelStateListener) target).vpn.applyState(0L, (Tunnel.State) payload);
                return;
            case 2: {
                SessionTicket ticket = (SessionTicket) payload;
                ProbeSession session = ticket.session;
                long remaining = session.elapsed - SystemClock.elapsedRealtime();
                // Until the session's window ends the check comes back; then the session is done.
                if (remaining > 0L) {
                    ((TunnelController) target).mainHandler.postDelayed(
                            new CompletionTask(session, ticket.timestamp, 0), remaining);
                } else {
                    session.finished = true;
                }
                return;
            }
            default: {
                // Kind 1, the latency probe of ActivityTask 8: servers that share a diagnostics
                // address form one group and are measured once, in ProbeTask mode 1.
                MainActivity activity = (MainActivity) target;
                LinkedHashMap<String, List<Server>> groups = new LinkedHashMap<>();
                for (Server server : (List<Server>) ((ServerCatalog) payload).second) {
                    groups.computeIfAbsent(String.valueOf(server.address), k -> new ArrayList<>()).add(server);
                }
                try {
                    String token = activity.requireAccessToken();
                    new ProbeTask(activity, new ArrayList<>(groups.entrySet()), token,
                            activity.latencyGeneration.incrementAndGet()).run();
                } catch (Exception e) {
                    // No token, no round: the next start of the probe tries again.
                }
                return;
            }
        }
    }
}
