/*
 * Runnable with three jobs chosen by mode. Mode 0 checks that a freshly started Xray core can
 * reach the network; on success it posts ActionTask2 to the service handler, and on failure it
 * builds a diagnostic reason and posts a mode-1 XrayTask. Mode 1, back on the handler, stops the
 * core, reports the failure and stops the service. Any other mode reads the recovery code from the
 * activity's secure store and posts a UiActionTask with it to the main handler. Modes 0 and 1 act
 * only while the generation gate and the service's core still match the values captured at start.
 */
package app.vpn.ui;

import android.content.ContextWrapper;
import android.os.Handler;
import android.util.Log;

import libv2ray.CoreController;

import org.json.JSONObject;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.XrayVpnService;

import android.widget.LinearLayout;

public final class XrayTask implements Runnable {
    public final int mode;
    public final ContextWrapper context;
    public final Object target;
    public final long generation;
    public final long startedAt;
    public final Object extra;

    public XrayTask(ContextWrapper context, Object target, long generation, long startedAt, Object extra, int mode) {
        this.mode = mode;
        this.context = context;
        this.target = target;
        this.generation = generation;
        this.startedAt = startedAt;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CoreController controller = (CoreController) target;
                long signal = generation;
                long t = startedAt;
                String config = (String) extra;
                XrayVpnService service = (XrayVpnService) context;
                Handler handler = service.handler;
                CounterGate gate = service.generationGate;
                try {
                    // A negative delay counts as failure and takes the same path as any exception
                    // thrown by the probe.
                    if (controller.measureDelay("https://www.cloudflare.com/cdn-cgi/trace") < 0L) {
                        throw new IllegalStateException("xray_readiness_failed");
                    }
                    // Only act if this start attempt is still the current one
                    if (gate.isCurrent(signal) && service.core == controller) {
                        handler.post(new ActionTask2(service, signal, controller, t, 3));
                    }
                } catch (Exception e) {
                    // Checked again here so a superseded attempt neither probes the server nor
                    // posts a failure.
                    if (gate.isCurrent(signal) && service.core == controller) {
                        // This detail is kept when the host is empty or the port is outside
                        // 1..65535, since then no connect is tried.
                        String detail = "transport_tcp=unavailable";
                        try {
                            JSONObject outbound = new JSONObject(config)
                                    .getJSONArray("outbounds").getJSONObject(0);
                            // Takes the first outbound and its first remote entry, from vnext when
                            // present and otherwise from servers; a missing key throws and is
                            // reported as transport_tcp=error.
                            JSONObject remote = outbound
                                    .getJSONObject("settings").has("vnext")
                                    ? outbound
                                            .getJSONObject("settings")
                                            .getJSONArray("vnext")
                                            .getJSONObject(0)
                                    : outbound
                                            .getJSONObject("settings")
                                            .getJSONArray("servers")
                                            .getJSONObject(0);
                            String host = remote.getString("address");
                            int port = remote.getInt("port");
                            if (!host.isEmpty() && port >= 1 && port <= 65535) {
                                // Plain TCP connect with a 5 second timeout, closed straight away
                                // by try-with-resources; it only checks that the remote port
                                // accepts connections.
                                try (java.net.Socket socket = new java.net.Socket()) {
                                    socket.connect(
                                            new java.net.InetSocketAddress(host, port), 5000);
                                }
                                detail = "transport_tcp=ok";
                            }
                        } catch (Exception transportError) {
                            // Maps the failure kind to a code: for example, a connect that times
                            // out after 5 s gives transport_tcp=timeout and a refused port gives
                            // transport_tcp=refused.
                            detail = transportError instanceof java.net.SocketTimeoutException
                                    ? "transport_tcp=timeout"
                                    : transportError instanceof java.net.ConnectException
                                    ? "transport_tcp=refused"
                                    : transportError instanceof java.net.UnknownHostException
                                    ? "transport_tcp=unavailable"
                                    : "transport_tcp=error";
                        }
                        // Zero counters are reported if the stats query throws a RuntimeException.
                        String stats = "outbound_tx=0,outbound_rx=0";
                        if (controller != null) {
                            try {
                                stats = XrayProfiles.formatTrafficStats(controller.queryAllOutboundTrafficStats());
                            } catch (RuntimeException ignored) {
                            }
                        }
                        // Example result: transport_tcp=refused; outbound_tx=0,outbound_rx=0.
                        detail += "; " + stats;
                        String reason = LogRedactor.describeWithDetail(e, detail);
                        Log.w("SampleVpnXray", "Xray readiness failed: " + reason);
                        // The cleanup is posted rather than run here, so it happens on the
                        // handler's thread, where mode 1 checks the gate again.
                        handler.post(
                                new XrayTask(
                                        service,
                                        signal,
                                        controller,
                                        t,
                                        reason));
                    }
                }
                return;
            }
            case 1: {
                XrayVpnService service = (XrayVpnService) context;
                long signal = generation;
                String reason = (String) extra;
                // The gate may have moved on between posting and running, so a stale failure is
                // ignored.
                if (service.generationGate.isCurrent(
                        signal)
                        && service.core == target) {
                    service.stopCore();
                    XrayVpnService.reportStartFailure(
                            startedAt, reason);
                    service.stopSelf();
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) context;
                BottomSheetDialog dialog = (BottomSheetDialog) target;
                LinearLayout list = (LinearLayout) extra;
                long signal = generation;
                long t = startedAt;
                String recovery = null;
                // recovery stays null when the store throws ClientException, and the UI task still
                // runs with null.
                try {
                    recovery = activity.secureStore.getSecret("recovery_code");
                } catch (ClientException expected) {
                }
                activity.mainHandler.post(
                        new UiActionTask(
                                activity,
                                dialog,
                                signal,
                                t,
                                list,
                                recovery));
                return;
            }
        }
    }

    /**
     * Builds the mode-1 failure task; its argument order differs from the general constructor,
     * with the generation before the controller.
     */
    public XrayTask(XrayVpnService service, long generation, CoreController controller, long startedAt, String reason) {
        this.mode = 1;
        this.context = service;
        this.generation = generation;
        this.target = controller;
        this.startedAt = startedAt;
        this.extra = reason;
    }
}
