/*
 * Tests the server sheet and the latency logic of MainActivity on an AppHost launched before each
 * test. One test picks, searches and stores a server, connects, switches while connected, and
 * checks the help sheet's speed label with and without the API. Another reads the samples recorded
 * after launch and moves the clock a minute for a fresh round. The third hands made-up samples to
 * TunnelTask through round to find where the automatic switch starts.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wireguard.android.backend.Tunnel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import app.vpn.ui.LatencySample;
import app.vpn.ui.TunnelTask;

/** The server sheet, the latency rounds, the automatic switch and the speed label. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServersTest {
    AppHost host;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        activity = host.launch();
    }

    @After
    public void stop() {
        host.close();
    }

    View sheet() {
        // Always the most recently shown dialog, so each call has to follow the click that opened
        // the sheet it means.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void theChosenServerIsStoredAndAskedForOnTheNextConnect() throws Exception {
        activity.findViewById(R.id.btn_servers).performClick();
        View sheet = sheet();
        // The stand-in's three servers and the automatic choice; a search narrows them.
        for (String tag : new String[]{"auto", "nl-ams", "de-fra", "fi-hel"}) {
            assertNotNull(tag, sheet.findViewWithTag("nova-server-" + tag));
        }
        EditText search = sheet.findViewWithTag("nova-server-search");
        // "frankfurt" keeps only de-fra and hides even the automatic entry; clearing the text
        // brings them all back, and "fra" narrows the list again before the click.
        search.setText("frankfurt");
        assertNotNull(sheet.findViewWithTag("nova-server-de-fra"));
        assertNull(sheet.findViewWithTag("nova-server-nl-ams"));
        assertNull(sheet.findViewWithTag("nova-server-auto"));
        search.setText("");
        assertNotNull(sheet.findViewWithTag("nova-server-nl-ams"));
        assertNotNull(sheet.findViewWithTag("nova-server-auto"));
        search.setText("fra");
        sheet.findViewWithTag("nova-server-de-fra").performClick();
        host.settle();
        assertEquals("de-fra", activity.secureStore.getSecret("selected_server"));
        assertEquals("Frankfurt", activity.statusText.getText().toString());

        // The expiry is given in epoch seconds, thirty days ahead. The activity is paused and
        // resumed before the orb click, the same order connect in SettingsTest uses.
        host.api.grantSubscription(activity.secureStore.getSecret("access_token"), System.currentTimeMillis() / 1000 + 30 * 86400);
        host.controller.pause().resume();
        host.settle();
        activity.connectionOrb.performClick();
        host.settle();
        host.answerVpnConsent(true);
        host.runStartedServices();
        assertEquals(Tunnel.State.UP, activity.tunnelController.state);
        // The profile the service runs is the one /v1/config gave for the chosen server.
        assertTrue(activity.tunnelController.serverName.contains("de-fra"));
        assertEquals("de-fra", activity.currentServer.id);

        // A new choice while connected reconnects to it.
        activity.findViewById(R.id.btn_servers).performClick();
        sheet().findViewWithTag("nova-server-fi-hel").performClick();
        host.settle();
        // For a switch while connected, the started services run once, consent is answered, and
        // they run again before ready holds.
        host.runStartedServices();
        host.answerVpnConsent(true);
        host.runStartedServices();
        assertTrue(activity.tunnelController.ready);
        assertTrue(activity.tunnelController.serverName.contains("fi-hel"));

        // The speed label of the help sheet measures the connection; without the API it shows a dash.
        activity.findViewById(R.id.btn_help).performClick();
        host.settle();
        assertNotNull(withText(sheet(), "Ping: "));
        ShadowDialog.getLatestDialog().dismiss();
        // With the API stopped, the label shows the dash and latencyCheckRunning is false again,
        // so a failed measurement does not leave the check marked as running.
        host.api.stop();
        activity.findViewById(R.id.btn_help).performClick();
        host.settle();
        assertNotNull(withText(sheet(), activity.getString(R.string.dash)));
        assertFalse(activity.latencyCheckRunning.get());
    }

    @Test
    public void latencyRoundsMeasureTheServersAgainstTheStandInEveryMinute() throws Exception {
        // The first round ran after the catalog loaded: the servers share the API's diagnostics
        // endpoints, so one measurement covers all three.
        LatencySample first = activity.serverLatencies.get("nl-ams");
        assertNotNull(first);
        assertTrue(first.rttMillis >= 1 && first.score > 0);
        assertSame(first, activity.serverLatencies.get("de-fra"));
        assertSame(first, activity.serverLatencies.get("fi-hel"));
        activity.findViewById(R.id.btn_servers).performClick();
        // The sheet prints each server's round trip as " · " followed by the milliseconds and "
        // ms".
        assertNotNull(withText(sheet(), " · " + first.rttMillis + " ms"));

        // A minute of clock plus settle is enough for the next round: its sample replaces the
        // first one with a later timestamp.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        host.settle();
        LatencySample next = activity.serverLatencies.get("nl-ams");
        assertTrue(next.timestampMillis > first.timestampMillis);
    }

    @Test
    public void autoSwitchNeedsASlowCurrentServerAndOneAtLeast50msFaster() throws Exception {
        // Advancing five minutes first puts the clock past the five-minute window before the first
        // round below.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // Connected in automatic mode to the automatic server; no service runs in this test, so a
        // switch's reconnect (ActivityTask 1, no plan here) leaves the state as it is.
        XrayVpnService.active = false;
        XrayVpnService.launching = false;
        activity.selectedServer = "auto";
        activity.tunnelController.state = Tunnel.State.UP;
        activity.tunnelController.ready = true;
        activity.currentServer = activity.serverCatalog.findServer("nl-ams");

        // With the current server at 249 ms there is no switch, even though Frankfurt is 149 ms
        // faster; at 250 ms a gap of exactly 50 ms is enough. After that switch, 400 against 100
        // is refused inside the window. Five minutes later, 300 against 251 (a 49 ms gap) is
        // refused, while 300 against 250 switches.
        assertFalse(round(249, 100));
        assertTrue(round(250, 200));
        assertEquals(activity.getString(R.string.toast_switching), ShadowToast.getTextOfLatestToast());
        // At most one switch in five minutes.
        assertFalse(round(400, 100));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertFalse(round(300, 251));
        assertTrue(round(300, 250));
    }

    /** One latency result: the current server at current ms, Frankfurt at best ms; true if it switched. */
    boolean round(long current, long best) {
        // All three samples carry the same score and the current elapsed time, and fi-hel at 900
        // ms is never the fastest, so only nl-ams and de-fra matter. The task runs synchronously
        // with a generation just taken from incrementAndGet, so its generation is the latest. A
        // switch shows as a change in lastAutoSwitchAt.
        long now = SystemClock.elapsedRealtime();
        HashMap<String, LatencySample> samples = new HashMap<>();
        samples.put("nl-ams", new LatencySample(current, 10.0, now));
        samples.put("de-fra", new LatencySample(best, 10.0, now));
        samples.put("fi-hel", new LatencySample(900, 10.0, now));
        long switchedAt = activity.lastAutoSwitchAt;
        new TunnelTask(activity, activity.latencyGeneration.incrementAndGet(), samples, 0).run();
        return activity.lastAutoSwitchAt != switchedAt;
    }

    /** The first text view under root whose text contains part. */
    static TextView withText(View root, String part) {
        // Searches depth first, the root before its children, and matches any text that contains
        // part, not just equal text; returns null when nothing matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), part);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
