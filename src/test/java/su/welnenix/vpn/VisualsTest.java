/*
 * Checks two layout behaviours of MainActivity under Robolectric with native graphics. First,
 * tapping a bottom navigation item slides the pill over that item and swaps the visible page.
 * Second, NovaConnectionLayout hides the technical status when horizontal and shows it in a single
 * column. Each test gets its own AppHost, created before and closed after it.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The bottom navigation's pill follows the selected tab and the tab shows its page (the
 * orb's label and description through OFF, LOADING and ON are followed in ConnectTest).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisualsTest {
    AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void selectingATabMovesThePillAndShowsItsPage() throws Exception {
        // Animations on: settle() runs the frames until the launch overlay is gone.
        MainActivity activity = host.launch();
        NovaSlidingNavigationView navigation = activity.bottomNavigation;
        // Kept so the test can prove below that the pill actually moved, not that it already sat
        // over the pay item.
        float homePill = navigation.indicatorCenterX;
        assertEquals(center(navigation, R.id.navigation_home), homePill, 1f);

        navigation.findViewById(R.id.navigation_pay).performClick();
        // The pill slides over 340 ms (SlidingNavAnimator), frame by frame.
        host.settle();

        assertEquals(R.id.navigation_pay, navigation.getSelectedItemId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_pay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.page_home).getVisibility());
        // Fails if the pill stayed within 1 px of its home position.
        assertNotEquals(homePill, navigation.indicatorCenterX, 1f);
        assertEquals(center(navigation, R.id.navigation_pay), navigation.indicatorCenterX, 1f);
        StartApp.show(activity, "tab-pay");
    }

    @Test
    public void singleColumnShowsWhatHorizontalHides() throws Exception {
        MainActivity activity = host.launch();
        NovaConnectionLayout home = activity.findViewById(R.id.page_home);
        View status = activity.findViewById(R.id.orb_technical_status);
        home.setHorizontal(true);
        // forceLayout, then a measure with the current size as EXACTLY specs, reruns the measure
        // pass at once for the new orientation. The assertions read visibility right after, so
        // they expect it to be set while measuring.
        home.forceLayout();
        home.measure(View.MeasureSpec.makeMeasureSpec(home.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(home.getHeight(), View.MeasureSpec.EXACTLY));
        assertEquals(View.GONE, status.getVisibility());
        home.setHorizontal(false);
        home.forceLayout();
        home.measure(View.MeasureSpec.makeMeasureSpec(home.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(home.getHeight(), View.MeasureSpec.EXACTLY));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.coral_separator).getVisibility());
    }

    /**
     * Item centre relative to the bar's left edge. For example, an item at window x 300 and 200 px
     * wide, in a bar at window x 20, gives 300 - 20 + 100 = 380.
     */
    static float center(View bar, int itemId) {
        View item = bar.findViewById(itemId);
        int[] itemAt = new int[2];
        int[] barAt = new int[2];
        item.getLocationInWindow(itemAt);
        bar.getLocationInWindow(barAt);
        return itemAt[0] - barAt[0] + item.getWidth() / 2f;
    }
}
