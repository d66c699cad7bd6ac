/*
 * Sets up one test run: installs the keystore replacement, resets XrayVpnService's static flags,
 * starts the ApiStandIn server, and publishes its address before the lazily created Application
 * exists. Tests then launch the manifest's launcher activity and call settle() after every action,
 * which alternates main-looper idling with polling the app's worker threads until three rounds in
 * a row find no work. The consent and service helpers play the system's part, delivering the VPN
 * consent result and starting queued service intents on a single reused XrayVpnService controller.
 * takeInstall and putInstall move the three install stores out and back, so one test can act as
 * two installs.
 */
package su.welnenix.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.vpn.stub.AndroidKeyStoreStandIn;
import app.vpn.stub.ApiStandIn;

/**
 * The host of the tests and of the start: the API stand-in on 127.0.0.1, the keystore stand-in,
 * and the app started the way Android starts it, through the manifest's Application and launcher
 * activity. Test classes run with @LazyApplication(ON), so the setting reaches the app's ApiClient.
 */
public final class AppHost {
    public final ApiStandIn api = new ApiStandIn();
    public Application app;
    public ActivityController<? extends Activity> controller;
    public MainActivity activity;
    public ServiceController<XrayVpnService> service;

    public AppHost() throws Exception {
        // Installed before the Application is created, so the app's keystore use already goes to
        // the replacement.
        AndroidKeyStoreStandIn.install();
        // The service's statics outlive a test class in a reused sandbox.
        XrayVpnService.active = false;
        XrayVpnService.launching = false;
        XrayVpnService.running = false;
        api.start();
        // Set before getApplication() because, with lazy loading, that call creates the app and
        // its ApiClient reads the address.
        System.setProperty("welnenix.api.base", api.baseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity of the manifest and waits for its first loads. */
    public MainActivity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest rather than being named here, and the cast to
        // MainActivity below fails if the launcher is a different activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(type, launch).setup();
        activity = (MainActivity) controller.get();
        settle();
        return activity;
    }

    /** Runs the main looper and the app's worker threads until nothing is left to do. */
    public void settle() throws InterruptedException {
        // A busy round resets the count to zero, so the loop returns after three quiet rounds in a
        // row. For example, busy, quiet, quiet, quiet takes four rounds, with sleeps of 20 ms, 10
        // ms, 10 ms and 10 ms.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = workersBusy();
            Thread.sleep(busy ? 20 : 10);
            quiet = busy ? 0 : quiet + 1;
        }
        // A final idle runs any main-thread callbacks posted by work that finished during the last
        // sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a thread of the app (its pools, the service's readiness check) is still working. */
    private boolean workersBusy() {
        // Queued tasks count as busy even while every pool thread is idle.
        if (!((ThreadPoolExecutor) ((WelnenixVpnApp) app).workerExecutor).getQueue().isEmpty()) {
            return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads parked in WAITING or TIMED_WAITING, such as idle pool threads, count as
            // quiet. RUNNABLE, BLOCKED and NEW threads with these name prefixes count as working.
            if ((thread.getName().startsWith("welnenix-vpn") || thread.getName().startsWith("xray"))
                    && thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TIMED_WAITING
                    && thread.getState() != Thread.State.TERMINATED) {
                return true;
            }
        }
        return false;
    }

    /** Answers the VPN consent screen the app asked for. */
    public void answerVpnConsent(boolean granted) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // This expects the app to have asked for a result. Otherwise request is null and the next
        // line throws.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        settle();
    }

    /** Starts the services the app asked for, as the system would. */
    public void runStartedServices() throws InterruptedException {
        // Drains every service intent the app queued, including intents queued while earlier ones
        // run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The service is built once and reused, so a later stop intent reaches the same
            // instance that was started.
            if (service == null) {
                service = Robolectric.buildService(XrayVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            // Settles after each intent so that its work completes before the next intent is
            // delivered.
            settle();
        }
    }

    public void close() {
        api.stop();
    }

    /** The stores that make an install: its install id, its secrets and its admin marker. */
    static final String[] INSTALL_STORES = {"welnenix_vpn_identity", "welnenix_vpn_secure", "welnenix_vpn_state"};

    /**
     * Closes the screen and takes the install's stores out, leaving them as a new install finds
     * them (empty): the next launch is a second install. putInstall brings the first one back.
     */
    public Map<String, Map<String, ?>> takeInstall() throws InterruptedException {
        // Settles first so that pending writes and background work finish before the stores are
        // read.
        settle();
        controller.pause().stop().destroy();
        Map<String, Map<String, ?>> install = new HashMap<>();
        for (String name : INSTALL_STORES) {
            SharedPreferences prefs = app.getSharedPreferences(name, 0);
            // getAll() is copied before the clear, so the returned snapshot keeps the values.
            install.put(name, new HashMap<>(prefs.getAll()));
            // commit() writes synchronously, so the stores are empty before the next launch reads
            // them.
            prefs.edit().clear().commit();
        }
        return install;
    }

    public void putInstall(Map<String, Map<String, ?>> install) {
        for (Map.Entry<String, Map<String, ?>> store : install.entrySet()) {
            // Each store is cleared before it is refilled, so keys of the second install do not
            // survive.
            SharedPreferences.Editor editor = app.getSharedPreferences(store.getKey(), 0).edit().clear();
            for (Map.Entry<String, ?> value : store.getValue().entrySet()) {
                if (value.getValue() instanceof Boolean) {
                    editor.putBoolean(value.getKey(), (Boolean) value.getValue());
                } else {
                    // Only booleans and strings are written back, and any other stored type fails
                    // this cast.
                    editor.putString(value.getKey(), (String) value.getValue());
                }
            }
            editor.commit();
        }
    }

    /**
     * Animations off, as on a test device: Robolectric's Choreographer advances the clock for each
     * frame it is asked for, so the orb's endless loading spin would keep settle() from returning.
     */
    public static void animationsOff() {
        // The scale is static, so it applies to every ValueAnimator in the process for the rest of
        // the run.
        android.animation.ValueAnimator.setDurationScale(0f);
    }
}
