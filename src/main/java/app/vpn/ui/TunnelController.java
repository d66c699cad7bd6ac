/*
 * Drives the WireGuard GoBackend tunnel alongside XrayVpnService. It creates the notification
 * channel and foreground notification, and hands TunnelRef callbacks to the watchdog, the retry
 * session and the service. applyState accepts a transition only for a token that attemptTracker
 * matches. It then resets per-connection fields on any non-UP state and runs the task queued in
 * pendingTask. handleDisconnect clears network watching and retries, then stops the Xray service,
 * starts a reconnect on the executor or marks the tunnel DOWN. Finally it tells the activity, or
 * sets pendingUiUpdate if none is attached.
 */
package app.vpn.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.Key;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import su.welnenix.vpn.WelnenixVpnApp;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.XrayVpnService;

public final class TunnelController {

    /**
     * Cleared before unregistering, so an unregister that throws is not attempted again.
     */
    public boolean networkCallbackRegistered;
    public String lastError;
    /**
     * Set when handleDisconnect finds no activity to tell about the stop.
     */
    public boolean pendingUiUpdate;
    public final TunnelWatchdog watchdog;
    public final GoBackend backend;
    public final NotificationManager notificationManager;
    public final Context context;
    public boolean starting;
    public final ConnectivityManager connectivityManager;
    /**
     * Stops handleDisconnect from launching a second reconnect while one is running. It is cleared
     * on any non-UP transition.
     */
    public volatile boolean reconnecting;
    public final ProbeSession retryScheduler;
    public final IdStamp backoff;
    public final TunnelStateListener tunnelCallback;
    public Key privateKey;
    public volatile boolean ready;
    public volatile boolean pendingStop;
    public final NetworkWatcher networkCallback;
    public volatile long startTime;
    public final SequenceCounter attemptTracker;
    public final ExecutorService executor;
    public volatile Tunnel.State state;
    public volatile MainActivity activity;
    public String serverName;
    /**
     * Nonzero only while setState's backend call is running; the finally block returns it to 0.
     */
    public volatile long activeAttempt;
    /** The task to run after the next DOWN; whoever runs it takes it out first. */
    public final AtomicReference<Runnable> pendingTask;
    public ArrayList listeners;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TunnelController(WelnenixVpnApp app, ExecutorService executor) {
        super();
        this.backoff = new IdStamp();
        this.networkCallback = new NetworkWatcher(this);
        this.attemptTracker = new SequenceCounter();
        this.tunnelCallback = new TunnelStateListener(this);
        this.state = Tunnel.State.DOWN;
        this.pendingTask = new AtomicReference<>();
        this.executor = executor;
        this.context = app.getApplicationContext();
        this.notificationManager = this.context.getSystemService(NotificationManager.class);
        this.connectivityManager = this.context.getSystemService(ConnectivityManager.class);
        // The watchdog and retryScheduler each get two HealthChecker instances and a TunnelRef
        // that point back to this controller.
        this.watchdog = new TunnelWatchdog(
                new HealthChecker(this), new HealthChecker(this), new TunnelRef(this));
        Context ctx = this.context;
        // Channel id and notification id 1701 are shared with the channel created below, with
        // showConnectionNotification and with the cancel in applyState.
        GoBackend.ForegroundNotification notification = new GoBackend.ForegroundNotification(
                "welnenix_vpn_connection", 1701, 2131165344, -11908534,
                ctx.getString(2131820798), ctx.getString(2131820799));
        this.backend = new GoBackend(this.context, notification);
        this.retryScheduler = new ProbeSession(
                new HealthChecker(this), new HealthChecker(this),
                new TunnelRef(this));
        // This is a static field, so each new controller replaces the service's previous listener.
        XrayVpnService.listener = new TunnelRef(this);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("welnenix_vpn_connection",
                    ctx.getString(2131820796), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(ctx.getString(2131820795));
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Apply a Tunnel.State transition.
     */
    public final void applyState(long token, Tunnel.State newState) {
        // A token that attemptTracker does not match leaves every field untouched.
        if (attemptTracker.matches(token)) {
                this.state = newState;
                // ready is cleared even on UP, so isConnected stays false until ready is set again
                // elsewhere.
                this.ready = false;
                Runnable task = null;
                if (newState != Tunnel.State.UP) {
                    this.reconnecting = false;
                    this.pendingStop = false;
                    this.starting = false;
                    this.privateKey = null;
                    this.startTime = 0;
                    notificationManager.cancel(1701);
                    // getAndSet(null) takes the task and empties the slot in one step, so this
                    // transition runs it once.
                    task = this.pendingTask.getAndSet(null);
                }
                if (newState == Tunnel.State.UP) {
                    ProbeSession retry = this.retryScheduler;
                    // A started but unhealthy retry session becomes healthy with a deadline 20 s
                    // ahead, for example elapsedRealtime 100000 gives elapsed 120000. Completion
                    // is then scheduled for its current generation.
                    if (retry.started && !retry.healthy) {
                        retry.elapsed = SystemClock.elapsedRealtime() + 20000L;
                        retry.healthy = true;
                        retry.scheduleCompletion(retry.generation);
                    }
                } else {
                    this.retryScheduler.reset();
                }
                MainActivity current = this.activity;
                if (current != null) {
                    current.onTunnelStateChanged(newState);
                }
                // The queued task runs only after the activity has seen the new state.
                if (task != null) {
                    task.run();
                }
            }
    }

    public final void setState(long attemptId, Tunnel.State targetState) {
        this.activeAttempt = attemptId;
        try {
            Tunnel.State resultState = this.backend.setState(
                    this.tunnelCallback, targetState, null);
            // A DOWN result drops the key here as well, before applyState runs.
            if (resultState == Tunnel.State.DOWN) {
                this.privateKey = null;
            }
            // Success posts the backend's reported state as TunnelTask kind 2, while failure posts
            // XrayStateTask kind 3. Only the exception class name is logged.
            this.mainHandler.post(new TunnelTask(this, attemptId, resultState, 2));
        } catch (Exception e) {
            Log.w("WelnenixVpn", "WireGuard state change failed: "
                    + e.getClass().getSimpleName());
            this.mainHandler.post(new XrayStateTask(this, attemptId, 3));
        } finally {
            this.activeAttempt = 0L;
        }
    }

    public final boolean isConnected() {
        // Both conditions are needed, since applyState clears ready on every transition.
        return this.state == Tunnel.State.UP && this.ready;
    }

    public final void postToMain(Runnable task) {
        this.runOnMainThread(task);
    }

    public final void handleDisconnect() {
        boolean recoverable;
        this.resetNetworkWatch();
        this.retryScheduler.reset();
        // A requested stop while the Xray service is active or launching is handed to
        // restartVpnService. State, pendingTask and the activity are left untouched on that path.
        if (this.pendingStop && (XrayVpnService.active || XrayVpnService.launching)) {
            this.restartVpnService();
            return;
        }
        // Recoverable means the tunnel was UP, the stop was not requested and no Xray service is
        // running.
        recoverable = this.state == Tunnel.State.UP && !this.pendingStop
                && !XrayVpnService.active && !XrayVpnService.launching;
        this.pendingStop = false;
        this.ready = false;
        this.startTime = 0;
        // A recoverable drop starts a new attempt (XrayStateTask kind 4) on the executor only if
        // none is running. When one is already running, state is left as it is.
        if (recoverable && !this.reconnecting) {
            this.reconnecting = true;
            long attemptId = this.attemptTracker.next();
            this.executor.execute(new XrayStateTask(this, attemptId, 4));
        } else if (!recoverable) {
            this.reconnecting = false;
            this.state = Tunnel.State.DOWN;
        }
        // Any task queued for the next DOWN is dropped on every path that reaches here.
        this.pendingTask.set(null);
        MainActivity current = this.activity;
        if (current != null) {
            current.onTunnelStopped();
        } else {
            this.pendingUiUpdate = true;
        }
    }

    /**
     * Ends the connection: with the Xray service active or launching, handleDisconnect asks it to
     * stop and the DOWN comes back from it; otherwise the tunnel is set DOWN at once.
     */
    public final void disconnect() {
        this.pendingStop = true;
        this.handleDisconnect();
    }

    public final void runOnMainThread(Runnable task) {
        // On the main looper the task runs synchronously; from other threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            this.mainHandler.post(task);
        }
    }

    public final void showConnectionNotification() {
        Intent launchIntent = new Intent(this.context, MainActivity.class);
        launchIntent.setFlags(67108864 | 536870912);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this.context, 0, launchIntent, 67108864 | 134217728);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this.context, "welnenix_vpn_connection");
        builder.setSmallIcon(2131165344);
        builder.setColor(-11908534);
        builder.setContentTitle(this.context.getString(2131820797));
        builder.setContentText(this.context.getString(2131820799));
        builder.setContentIntent(pendingIntent);
        builder.setCategory("service");
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        // This uses the same id 1701 as the backend's foreground notification. applyState cancels
        // it on any non-UP state.
        this.notificationManager.notify(1701, builder.build());
    }

    public final void resetNetworkWatch() {
        // Invalidate any probe still pending in the watchdog.
        TunnelWatchdog watchdog = this.watchdog;
        // Bumping both counters makes already-posted kind-0 ConnectTask2 tasks stale; for example
        // a task carrying sessionId 7 now finds 8.
        watchdog.sessionId += 1L;
        watchdog.timerSeq += 1L;
        watchdog.awaitingProbe = false;
        watchdog.probeActive = false;
        watchdog.failureCount = 0;
        if (this.networkCallbackRegistered && this.connectivityManager != null) {
            this.networkCallbackRegistered = false;
            try {
                this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            } catch (RuntimeException e) {
                Log.w("WelnenixVpn", "Network observer release failed: "
                        + e.getClass().getSimpleName());
            }
        }
    }

    public final void restartVpnService() {
        this.resetNetworkWatch();
        this.retryScheduler.reset();
        this.ready = false;
        this.startTime = 0;
        // reconnecting also keeps handleDisconnect from starting its own reconnect while the
        // service restarts.
        this.reconnecting = true;
        this.starting = true;
        long attemptId = this.attemptTracker.next();
        // The service is told to stop under a freshly drawn attempt id. The tunnel state itself
        // changes only on a later transition.
        XrayVpnService.stop(this.context, attemptId);
    }
}
