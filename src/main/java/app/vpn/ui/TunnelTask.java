/*
 * Runs one of four deferred actions chosen by kind, each with its own target type. timestamp
 * carries the generation or attempt id used to drop stale work. Kind 0 merges latency samples, may
 * move an auto-selected tunnel to a faster server and schedules the next probe. Kind 1 turns a
 * failed connect attempt into a message and a retry-or-stop decision. Kind 2 hands a tunnel state
 * to TunnelController. Any other kind records a disconnect error on a TunnelRef's controller.
 */
package app.vpn.ui;

import android.os.SystemClock;

import com.wireguard.android.backend.Tunnel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

/** Runnables différés de l'activité et du contrôleur tunnel. */
public final class TunnelTask implements Runnable {

    public final int kind;
    public final Object target;
    public final long timestamp;
    public final Serializable payload;

    public TunnelTask(Object target, long timestamp, Serializable payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                long sessionVersion = timestamp;
                HashMap<String, LatencySample> status = (HashMap<String, LatencySample>) payload;
                // A paused activity or an older generation drops the samples, and no next probe is
                // scheduled from this run.
                if (!mainActivity.resumed || sessionVersion != mainActivity.latencyGeneration.get()) return;
                mainActivity.serverLatencies.putAll(status);
                mainActivity.onLatenciesUpdated();
                // Surveillance auto : si l'hôte courant est mesuré nettement moins bon (≥ 50 ms de
                // marge, latence dispo et récente) qu'un autre, reconnexion sur le meilleur, 1x/5 min.
                if ("auto".equals(mainActivity.selectedServer) && mainActivity.tunnelController.state == Tunnel.State.UP && mainActivity.tunnelController.ready
                        && mainActivity.currentServer != null) {
                    long nowRtt = SystemClock.elapsedRealtime();
                    // The window is measured on the elapsed-realtime clock, which wall-clock
                    // changes do not shift.
                    if (nowRtt - mainActivity.lastAutoSwitchAt >= 300_000L) {
                        LatencySample cur = (LatencySample) mainActivity.serverLatencies.get(mainActivity.currentServer.id);
                        // Sous 250 ms, l'hôte courant est conservé.
                        if (cur != null && cur.isFresh(nowRtt) && cur.rttMillis >= 250) {
                            List<String> order = XrayProfiles.orderedServerIds(
                                "auto", mainActivity.serverCatalog, mainActivity.serverLatencies, nowRtt);
                            if (!order.isEmpty()) {
                                Server best = mainActivity.serverCatalog == null ? null : mainActivity.serverCatalog.findServer(order.get(0));
                                LatencySample bs = best == null ? null : (LatencySample) mainActivity.serverLatencies.get(best.id);
                                // With the current host at 300ms, a best server at 240ms switches
                                // (240 + 50 ≤ 300), while one at 260ms does not.
                                if (best != null && !best.id.equals(mainActivity.currentServer.id) && bs != null && bs.isFresh(nowRtt)
                                        && bs.rttMillis + 50 <= cur.rttMillis) {
                                    // Recorded before restarting, so the five-minute window starts
                                    // now.
                                    mainActivity.lastAutoSwitchAt = nowRtt;
                                    mainActivity.showToast(R.string.toast_switching);
                                    mainActivity.restartTunnel(new ActivityTask(mainActivity, 1));
                                }
                            }
                        }
                    }
                }
                // Removing first keeps a single pending probe, due 60 seconds after these results
                // arrive.
                mainActivity.mainHandler.removeCallbacks(mainActivity.latencyProbe);
                mainActivity.mainHandler.postDelayed(mainActivity.latencyProbe, 60_000L);
                return;
            case 1:
                MainActivity activity = (MainActivity) target;
                long attemptId = timestamp;
                if (!activity.isConnectAttemptCurrent(attemptId)) return;
                Exception error = (Exception) payload;
                // When handleSessionError handles the error, nothing else here runs, not even
                // ending the attempt.
                if (activity.handleSessionError(error)) return;
                // network_unavailable gives the network text, response_invalid or a profile setup
                // with no usable profile gives the server text, and every other error gives the
                // auth text.
                int errorRes =
                    error instanceof ApiException
                        && "network_unavailable".equals(
                            ((ApiException) error).message
                        )
                        ? R.string.error_connect_network
                        : error instanceof ApiException
                            && "response_invalid".equals(
                                ((ApiException) error).message
                            )
                            ? R.string.error_connect_server
                            : error instanceof IllegalArgumentException
                                  && "xray_profile_invalid".equals(
                                      error.getMessage()
                                  )
                                ? R.string.error_connect_server
                                : R.string.error_connect_auth;
                activity.connectErrorRes = errorRes;
                boolean recoverable;
                if (error instanceof ApiException) {
                    String message = ((ApiException) error).message;
                    int code = ((ApiException) error).code;
                    // An API error is retried only if its message is not a device, subscription,
                    // unauthorized or client-update one, its code is not 401, 402, 403 or 429, and
                    // it lies outside 4xx except 422 with server_unavailable. It also needs a
                    // listed transient message or a 5xx code. For example, 503 with any message
                    // retries, while 404 with network_unavailable stops.
                    recoverable =
                        !XrayProfiles.isDeviceError(message)
                            && !"subscription_required".equals(message)
                            && !"unauthorized".equals(message)
                            && !"client_update_required".equals(message)
                            && code != 401
                            && code != 402
                            && code != 403
                            && code != 429
                            && (
                                code < 400
                                    || code >= 500
                                    || code == 422 && "server_unavailable".equals(message)
                            )
                            && (
                                "server_unavailable".equals(message)
                                    || "network_unavailable".equals(message)
                                    || "response_invalid".equals(message)
                                    || "service_unavailable".equals(message)
                                    || "provisioning_unavailable".equals(message)
                                    || code >= 500 && code <= 599
                            );
                } else {
                    // Outside ApiException, only the no-usable-profile error from profile setup
                    // is retried.
                    recoverable = error instanceof IllegalArgumentException
                        && "xray_profile_invalid".equals(error.getMessage());
                }
                if (recoverable) {
                    // A recoverable failure retries under the same attempt id. Otherwise the
                    // attempt ends as failed and the error is shown, and an auth failure also
                    // reloads the account.
                    activity.retryConnect(attemptId);
                } else {
                    activity.endConnectAttempt(attemptId, false);
                    activity.showConnectError(error);
                    if (error instanceof ApiException
                        && XrayProfiles.isAuthFailure((ApiException) error)) {
                        activity.reloadAccount();
                    }
                }
                return;
            case 2:
                TunnelController tunnel = (TunnelController) target;
                tunnel.applyState(
                    timestamp,
                    (Tunnel.State) payload
                );
                return;
            default:
                TunnelRef ref = (TunnelRef) target;
                TunnelController controller = ref.vpn;
                // Only the controller's current attempt may set lastError and disconnect.
                if (controller.attemptTracker.matches(timestamp)) {
                    controller.lastError = (String) payload;
                    controller.handleDisconnect();
                }
                return;
        }
    }
}
