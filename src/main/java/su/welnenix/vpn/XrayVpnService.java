/*
 * Owns the VPN's TUN interface and the core running over it, and keeps static flags that the rest
 * of the app reads. start and stop send intents, and onStartCommand tells them apart by whether a
 * config extra is present. A start tears down any previous core, builds a TUN that routes all IPv4
 * traffic except excluded apps, and hands its descriptor to a new CoreController. stopCore is the
 * one teardown path, used for restarts, failures, revoke and destroy.
 */
package su.welnenix.vpn;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.vpn.ui.CounterGate;
import app.vpn.ui.LogRedactor;
import app.vpn.ui.TunnelRef;
import app.vpn.ui.TunnelStateTask;
import app.vpn.ui.TunnelTask;
import app.vpn.ui.XrayProfiles;
import app.vpn.ui.XrayTask;
import libv2ray.CoreController;

/**
 * Runs the Xray core behind the VPN's TUN interface. A start with a config builds the TUN, installs
 * the routing files and starts the core; XrayTask 0 then checks it is ready. A start without one
 * stops it. The controller hears back through listener: TunnelStateTask 0 when the core is ready,
 * TunnelStateTask 1 when the tunnel is down (stop or revoke), TunnelTask 3 when a start failed.
 */
public final class XrayVpnService extends VpnService {
    /** TunnelController's callbacks, set when the controller is built. */
    public static volatile TunnelRef listener;
    /** The core answered its readiness check; cleared when it stops. */
    public static volatile boolean running;
    /** A core is started in the service, until stopCore. */
    public static volatile boolean active;
    /** A start was sent to the service and it has not taken it yet. */
    public static volatile boolean launching;
    /**
     * Not set in this class; stopCore clears it along with the other flags.
     */
    public static volatile CoreController activeCore;
    /** Held while a health probe runs (HealthChecker), so only one runs at a time. */
    public static final AtomicBoolean healthCheckRunning = new AtomicBoolean();

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Held by the started core; stopCore releases it, so tasks of an older core do nothing. */
    public final CounterGate generationGate = new CounterGate(1);
    public volatile CoreController core;
    /**
     * The established TUN. Its descriptor is passed to the core, and stopCore closes it.
     */
    public ParcelFileDescriptor tun;
    /**
     * The attempt of the last start; onRevoke reports DOWN for this attempt.
     */
    public long attemptId;

    /** Asks the service to start the core with configJson; excluded packages bypass the VPN. */
    public static void start(Context context, String configJson, List excluded, long attemptId) {
        Intent intent = new Intent(context, XrayVpnService.class)
                .putExtra("config", configJson)
                .putStringArrayListExtra("excluded", new ArrayList<String>(excluded))
                .putExtra("attempt", attemptId);
        // startForegroundService requires the service to call startForeground soon, which
        // onStartCommand does before any other work.
        context.startForegroundService(intent);
        // Set after the intent is sent, so stop can tell a pending start apart from no service at
        // all.
        launching = true;
    }

    /** Asks the service to stop and report DOWN for attemptId; with no service, reports it now. */
    public static void stop(Context context, long attemptId) {
        // With no core and no pending start, this reports directly instead of starting the service
        // only to stop it.
        if (!active && !launching) {
            reportStopped(attemptId);
            return;
        }
        // The intent has no config extra, so onStartCommand treats it as a stop.
        context.startService(new Intent(context, XrayVpnService.class).putExtra("attempt", attemptId));
    }

    public static void reportStartFailure(long attemptId, String reason) {
        TunnelRef ref = listener;
        if (ref != null) {
            // Posted to the listener's main handler, so the callback runs on that handler's thread
            // whichever thread reported the failure.
            ref.vpn.mainHandler.post(new TunnelTask(ref, attemptId, reason, 3));
        }
    }

    static void reportStopped(long attemptId) {
        TunnelRef ref = listener;
        if (ref != null) {
            ref.vpn.mainHandler.post(new TunnelStateTask(ref, attemptId, 1));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no config and attempt 0, so it is handled as a stop.
        String config = intent == null ? null : intent.getStringExtra("config");
        long attempt = intent == null ? 0L : intent.getLongExtra("attempt", 0L);
        if (config == null) {
            shutDown(attempt);
            return START_NOT_STICKY;
        }
        // The start has been taken, so stop no longer counts it as pending.
        launching = false;
        startForeground(1701, foregroundNotification());
        // A new start replaces the running core.
        stopCore();
        this.attemptId = attempt;
        long generation = generationGate.acquire();
        active = true;
        try {
            File assets = new File(getFilesDir(), "xray");
            XrayProfiles.installRoutingAssets(getAssets(), assets);
            Builder builder = new Builder()
                    .setMtu(1500)
                    .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            for (String packageName : intent.getStringArrayListExtra("excluded")) {
                try {
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("WelnenixVpn", "Excluded app not installed: " + packageName);
                }
            }
            this.tun = builder.establish();
            // establish returns null when the app is not prepared as a VPN; throwing here sends
            // that case to the catch below.
            if (this.tun == null) {
                throw new IllegalStateException("vpn_not_prepared");
            }
            CoreController started = new CoreController(assets);
            started.start(config, this.tun.getFd());
            this.core = started;
            // The readiness check runs off the main thread and carries this core's generation and
            // attempt, so its result can be matched to this start. It is a daemon thread, so it
            // does not keep the process alive.
            Thread readiness = new Thread(
                    new XrayTask(this, started, generation, attempt, config, 0), "xray-readiness");
            readiness.setDaemon(true);
            readiness.start();
        } catch (Exception e) {
            stopCore();
            reportStartFailure(attempt, LogRedactor.describeException(e));
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        shutDown(this.attemptId);
    }

    @Override
    public void onDestroy() {
        stopCore();
        super.onDestroy();
    }

    /** Stops the core, clears what marks it started and closes the TUN. */
    public void stopCore() {
        generationGate.release();
        // The field is cleared before stop, so a second stopCore call, such as onDestroy after
        // shutDown, does not stop the same core twice.
        CoreController stopped = this.core;
        this.core = null;
        active = false;
        running = false;
        activeCore = null;
        if (stopped != null) {
            stopped.stop();
        }
        // A failure to close is only logged, and tun is cleared either way.
        if (this.tun != null) {
            try {
                this.tun.close();
            } catch (IOException e) {
                Log.w("WelnenixVpn", "TUN close failed: " + e.getClass().getSimpleName());
            }
            this.tun = null;
        }
    }

    private void shutDown(long attempt) {
        // Used for stop intents and for revoke: it tears down, reports DOWN for this attempt, then
        // removes the notification and ends the service.
        stopCore();
        reportStopped(attempt);
        stopForeground(true);
        stopSelf();
    }

    private Notification foregroundNotification() {
        // Low priority, ongoing and with no timestamp: a quiet notification that cannot be swiped
        // away while the service runs in the foreground.
        return new NotificationCompat.Builder(this, "welnenix_vpn_connection")
                .setSmallIcon(2131165344)
                .setColor(-11908534)
                .setContentTitle(getString(2131820798))
                .setContentText(getString(2131820799))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
