/*
 * Launches MainActivity on a fresh AppHost and checks the screen a first start leaves: the app
 * class, the connection stage, a locked orb, the plan text, a hidden progress overlay and a
 * visible bottom navigation.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import app.vpn.ui.OrbState;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LaunchTest {
    AppHost host;

    @Before
    public void start() throws Exception {
        // start only builds the host. The test launches the activity itself through host.launch,
        // with no settle afterwards, so each assert reads the state launch returns with.
        host = new AppHost();
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void launcherActivityShowsTheMainScreen() throws Exception {
        MainActivity activity = host.launch();
        assertTrue(activity.getApplication() instanceof WelnenixVpnApp);
        assertNotNull(activity.findViewById(R.id.connection_stage));
        // A first start registers the device; its free plan gives no access yet.
        assertEquals(OrbState.LOCKED, activity.connectionOrb.getMode());
        assertEquals(activity.getString(2131820906),
                ((android.widget.TextView) activity.findViewById(R.id.subscription_text)).getText().toString());
        assertEquals(View.GONE, activity.progressOverlay.getVisibility());
        assertEquals(View.VISIBLE, activity.bottomNavigation.getVisibility());
    }
}
