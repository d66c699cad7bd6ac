/*
 * Exercises connecting and disconnecting through the connection orb, with the app talking to the
 * ApiStandIn server and the VPN service driven by AppHost. Setup launches the app with animations
 * off, waits out the launch overlay and grants a paid month that the next resume picks up. Each
 * test then plays the system's part in order: click the orb, answer the consent, and start the
 * queued services. It checks the orb, atmosphere and tunnel state at each step. Timed behavior,
 * such as the retry, the startup timeout and the watchdog, is reached by advancing the main
 * looper's clock with idle().
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.widget.TextView;

import com.wireguard.android.backend.Tunnel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.Collections;

import app.vpn.ui.OrbState;

/** The orb connects through the API stand-in and the VPN service, and disconnects. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConnectTest {
    AppHost host;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // Turned off before launch, so the orb's loading animation never keeps settle() from
        // returning.
        AppHost.animationsOff();
        activity = host.launch();
        // The launch overlay hides after 1.2 s (no animation frame moves the clock here).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // The test's own grant: a paid month for this device's account, seen on the next resume.
        host.api.grantSubscription(activity.secureStore.getSecret("access_token"),
                System.currentTimeMillis() / 1000L + 30L * 86400L);
        // The resume makes the app fetch the session again and see the paid month granted above.
        host.controller.pause().resume();
        host.settle();
    }

    @After
    public void stop() {
        // The service's statics outlive the test: a service left running is destroyed.
        if (host.service != null) {
            // Destroying the service also stops what it left running, so the next test starts from
            // a stopped service.
            host.service.destroy();
        }
        host.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orbConnectsAndDisconnects() throws Exception {
        // commit() writes the excluded package before the connect, which later shows it in
        // ShadowVpnBuilder.disallowed.
        activity.configRepository.store.prefs.edit()
                .putStringSet("excluded_applications", Collections.singleton("org.example.bank")).commit();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertOrb(OrbState.OFF, 2131820804);
        StartApp.show(activity, "orb-off");

        // The first click leaves the orb loading and waiting for consent before any service is
        // started.
        activity.connectionOrb.performClick();
        host.settle();
        assertOrb(OrbState.LOADING, 2131820853);
        assertTrue(activity.awaitingVpnPermission);
        host.answerVpnConsent(true);
        // Consent queues the service start, and runStartedServices delivers it and brings the
        // tunnel up.
        host.runStartedServices();

        assertEquals(Tunnel.State.UP, activity.tunnelController.state);
        assertTrue(activity.tunnelController.isConnected());
        // Notification 1701 is present while connected and gone after the disconnect.
        assertNotNull(shadowOf(notifications).getNotification(1701));
        assertOrb(OrbState.ON, 2131820810);
        assertEquals(OrbState.ON, activity.worldMap.mode);
        assertTrue(ShadowVpnBuilder.disallowed.contains("org.example.bank"));
        StartApp.show(activity, "orb-on");

        activity.connectionOrb.performClick();
        host.settle();
        // The disconnect's stop intent is queued too, so it must be delivered before the tunnel
        // reads DOWN.
        host.runStartedServices();
        assertEquals(Tunnel.State.DOWN, activity.tunnelController.state);
        assertFalse(XrayVpnService.active);
        assertNull(shadowOf(notifications).getNotification(1701));
        assertOrb(OrbState.OFF, 2131820804);
    }

    @Test
    public void apiErrorsShowTheirMessageAndRetryOnlyOutages() throws Exception {
        // A refusal (402) is not retried: the message stays and no consent is asked for later.
        host.api.failNext(402, "subscription_required");
        activity.connectionOrb.performClick();
        host.settle();
        assertEquals(activity.getString(R.string.error_connect_auth), message());
        assertOrb(OrbState.OFF, 2131820804);
        // Six seconds is past the 5 s retry delay used for outages, so still waiting for consent
        // here would mean a refused request had been retried.
        idle(Duration.ofSeconds(6));
        assertFalse(activity.awaitingVpnPermission);
        // The app reports the failed stage to the server, and that report is the first diagnostic
        // recorded.
        assertTrue(host.api.diagnostics().get(0).contains("connection_stage=profile_setup"));

        // An outage (503) is tried again after 5 s, and the retry reaches the consent.
        host.api.failNext(503, "service_unavailable");
        activity.connectionOrb.performClick();
        host.settle();
        // The orb stays loading through the outage while the retry is pending.
        assertOrb(OrbState.LOADING, 2131820853);
        assertFalse(activity.awaitingVpnPermission);
        idle(Duration.ofSeconds(5));
        assertTrue(activity.awaitingVpnPermission);
    }

    @Test
    public void connectWithoutAServerAsksForConsentFirst() throws Exception {
        // No pending server (as DialogActionListener 1 passes when none waits): the consent comes
        // first, then the connect starts again with the chosen server.
        activity.connect(null);
        host.settle();
        assertTrue(activity.awaitingVpnPermission);
        host.answerVpnConsent(true);
        // Two answers are needed: one for the first request and one after the connect starts again
        // with the chosen server.
        host.answerVpnConsent(true);
        host.runStartedServices();
        assertEquals(Tunnel.State.UP, activity.tunnelController.state);
    }

    @Test
    public void serviceThatNeverComesUpIsStoppedAfter24s() throws Exception {
        activity.connectionOrb.performClick();
        host.settle();
        // Consent is given but the queued service is not started, so the service never comes up.
        host.answerVpnConsent(true);
        // The service is not started in time: the startup timeout stops it and reports the error.
        idle(Duration.ofSeconds(24));
        // Delivers whatever the app queued during the 24 s, including the start and the timeout's
        // stop.
        host.runStartedServices();
        assertEquals(Tunnel.State.DOWN, activity.tunnelController.state);
        assertEquals("xray_startup_timeout", activity.tunnelController.lastError);
        assertEquals(activity.getString(R.string.error_connect_server), message());
        assertOrb(OrbState.OFF, 2131820804);
    }

    @Test
    public void watchdogRestartsACoreThatStopsAnswering() throws Exception {
        activity.connectionOrb.performClick();
        host.settle();
        host.answerVpnConsent(true);
        host.runStartedServices();
        libv2ray.CoreController first = XrayVpnService.activeCore;
        // Stopping the core directly makes it stop answering while the service still counts as up.
        first.stop();
        // Probe after 45 s fails, the recheck 5 s later fails too: the service is started again.
        idle(Duration.ofSeconds(45));
        idle(Duration.ofSeconds(5));
        assertOrb(OrbState.LOADING, 2131820853);
        host.runStartedServices();
        assertTrue(activity.tunnelController.isConnected());
        assertNotSame(first, XrayVpnService.activeCore);
        assertOrb(OrbState.ON, 2131820810);
    }

    /**
     * Advancing the clock runs delayed main-thread messages up to that time, and the settle then
     * lets the worker threads they start finish.
     */
    void idle(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        host.settle();
    }

    /**
     * The orb mode, the atmosphere mode, and both the orb's label and content description must all
     * agree.
     */
    void assertOrb(OrbState state, int label) {
        assertEquals(state, activity.connectionOrb.getMode());
        assertEquals(state, activity.atmosphere.mode);
        assertEquals(activity.getString(label), activity.connectionOrb.label);
        assertEquals(activity.getString(label), activity.connectionOrb.getContentDescription());
    }

    String message() {
        return ((TextView) activity.findViewById(R.id.message_text)).getText().toString();
    }
}
