/*
 * Drives the admin features end to end through MainActivity against the ApiStandIn server that
 * AppHost starts and stops around each test. The first test seeds users and a card payment with a
 * separate ApiClient, redeems an admin key through the subscription sheet, and then checks the
 * dashboard, payment approval, the paged users sheet and a failed refresh. The second test grants
 * and then revokes admin rights on the server and checks that each resume re-runs the access
 * check. The static helpers walk a view tree so that cards, texts and buttons can be found without
 * knowing the layout.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.vpn.ui.ApiClient;
import app.vpn.ui.LinkedInputEditText;

/** Admin access from an admin key, the dashboard, the paged users sheet, losing access. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdminTest {
    AppHost host;

    @Before
    public void start() throws Exception {
        // A new AppHost per test gives each test a freshly started server with no accounts, keys
        // or payments left over.
        host = new AppHost();
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void adminKeyGivesTheDashboardAndThePagedUsersSheet() throws Exception {
        // A separate client, so these registrations are not the app's own device and its stored
        // token stays untouched.
        ApiClient plain = new ApiClient();
        String payer = null;
        // 55 registrations plus the app's own device at launch make 56 users, which is more than
        // one 50-user page.
        for (int index = 0; index < 55; index++) {
            String token = plain.registerDevice(UUID.randomUUID().toString(), "Phone " + index).baseUrl;
            // Keeps only the first token, so the payment and the later session checks all refer to
            // the same device.
            payer = payer == null ? token : payer;
        }
        host.api.addCardPayment(payer, "month", "receipt-4242");
        MainActivity activity = host.launch();

        // The key is redeemed in the access-key sheet of the subscription sheet.
        host.api.addAdminKey("ADMIN-KEY-7");
        activity.findViewById(R.id.btn_subscription).performClick();
        // Tapping the tagged view in the subscription sheet opens the access-key sheet, which then
        // becomes the latest dialog.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("nova-subscription-code").performClick();
        // The key goes into the first LinkedInputEditText in that sheet's tree.
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LinkedInputEditText.class).get(0).setText("ADMIN-KEY-7");
        activity.actionButton.performClick();
        host.settle();
        assertEquals(activity.getString(R.string.admin_access_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.bottomNavigation.getMenu().findItem(R.id.navigation_admin).isVisible());
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_admin);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_admin).getVisibility());

        // The stand-in's metrics: only this app's device asked in the last minute.
        assertEquals("1", activity.activeDevicesView.getText().toString());
        assertTrue(activity.latencyView.getText().toString().matches("\\d+ ms"));
        for (TextView rate : new TextView[]{activity.cpuView, activity.memoryView, activity.diskView}) {
            assertTrue(rate.getText().toString().matches("\\d{1,3}\\.\\d%"));
        }
        // 55 seeded devices plus the app's own gives 56, while the profile list holds only the
        // first 50.
        assertEquals("56", activity.profileCountView.getText().toString());
        assertEquals(50, activity.profileContainer.getChildCount());

        // The pending card payment; approving it removes it and pays the payer's subscription.
        assertEquals(1, activity.paymentsContainer.getChildCount());
        assertTrue(texts(activity.paymentsContainer).contains("Subscription, 30 days — 299 ₽"));
        // Confirms the payment alone did not activate the payer, so the active session checked
        // after approval comes from the approval.
        assertFalse(plain.getSession(payer).active);
        // Looks the button up by its resource text inside the payment rows, which fails with an
        // AssertionError if no row offers it.
        button(activity.paymentsContainer, R.string.admin_approve).performClick();
        host.settle();
        assertEquals(activity.getString(R.string.admin_payment_approved), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.paymentsContainer.getChildCount());
        assertEquals(View.VISIBLE, activity.paymentsEmptyView.getVisibility());
        assertTrue(plain.getSession(payer).active);

        // The users sheet, secured, pages on past 50; a failed page keeps the list and offers the button again.
        activity.findViewById(R.id.nav_dashboard).performClick();
        host.settle();
        BottomSheetDialog sheet = activity.adminDialog;
        View root = sheet.getWindow().getDecorView();
        assertTrue(sheet.isShowing());
        // FLAG_SECURE is set on the activity's window while the users sheet is showing, and it is
        // checked as cleared again after dismissal.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(50, views(root, NovaSurfaceCard.class).size());
        // Resource id used as it stands, formatted with the total of 56 users.
        assertTrue(texts(root).contains(activity.getString(2131820604, 56)));
        MaterialButton more = button(root, R.string.admin_users_more);
        // Only the next request fails with 503, so the first "more" fails and the second one goes
        // through.
        host.api.failNext(503, "service_unavailable");
        more.performClick();
        host.settle();
        // The failed page adds no cards and keeps the 50 already shown.
        assertEquals(50, views(root, NovaSurfaceCard.class).size());
        assertTrue(texts(root).contains(activity.getString(2131820897)));
        assertTrue(more.isEnabled() && more.getVisibility() == View.VISIBLE);
        more.performClick();
        host.settle();
        // The second page brings the remaining 6 users, and the button is hidden once all 56 are
        // listed.
        assertEquals(56, views(root, NovaSurfaceCard.class).size());
        assertEquals(View.GONE, more.getVisibility());
        sheet.dismiss();
        host.settle();
        // Dismissing the sheet clears the activity's reference to it, so a null check here means
        // the sheet is gone.
        assertNull(activity.adminDialog);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // With the network down the dashboard's refresh says it failed.
        host.api.stop();
        activity.refreshButton.performClick();
        host.settle();
        assertEquals(activity.getString(R.string.admin_refresh_failed),
                ((TextView) activity.findViewById(R.id.message_text)).getText().toString());
        // The refresh button is enabled again after the failure, so the user can retry.
        assertTrue(activity.refreshButton.isEnabled());
    }

    @Test
    public void nonAdminSeesNoneOfItAndRevokedAccessIsDropped() throws Exception {
        // No admin key and no stored marker, so the app starts as a regular user.
        MainActivity activity = host.launch();
        String token = activity.secureStore.getSecret("access_token");
        activity.findViewById(R.id.nav_dashboard).performClick();
        host.settle();
        assertFalse(activity.bottomNavigation.getMenu().findItem(R.id.navigation_admin).isVisible());
        assertNull(activity.adminDialog);
        // The count stays empty because the admin data is never loaded for a non-admin.
        assertEquals("", activity.profileCountView.getText().toString());

        // Made admin by the stand-in, with the stored marker: the next check confirms it.
        host.api.setAdmin(token, true);
        // Both the server flag and the stored marker are set, and apply() is enough because
        // nothing reads the marker until the resume that follows.
        activity.prefs.edit().putBoolean("admin_access_marker", true).apply();
        host.controller.pause().resume();
        host.settle();
        assertTrue(activity.adminGate.held);
        // Only the app's own device exists in this test, so the count is 1.
        assertEquals("1", activity.profileCountView.getText().toString());
        activity.findViewById(R.id.nav_dashboard).performClick();
        host.settle();
        assertTrue(activity.adminDialog.isShowing());

        // Revoked: the next check drops the marker, the tab and the sheet, and says so.
        host.api.setAdmin(token, false);
        // The pause and resume run the access check again, this time against the revoked flag.
        host.controller.pause().resume();
        host.settle();
        assertFalse(activity.prefs.getBoolean("admin_access_marker", false));
        assertFalse(activity.adminGate.held);
        assertFalse(activity.bottomNavigation.getMenu().findItem(R.id.navigation_admin).isVisible());
        assertNull(activity.adminDialog);
        assertEquals(activity.getString(R.string.admin_access_revoked),
                ((TextView) activity.findViewById(R.id.message_text)).getText().toString());
        activity.findViewById(R.id.nav_dashboard).performClick();
        // No settle here because the click itself must not open the sheet once the gate is
        // dropped.
        assertNull(activity.adminDialog);
    }

    /**
     * Collects every view of the given type in pre-order depth-first order, the root first, so the
     * first match is the topmost one in the tree.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                found.addAll(views(((ViewGroup) root).getChildAt(index), type));
            }
        }
        return found;
    }

    /**
     * MaterialButton is a TextView, so button labels are part of the texts returned.
     */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first button in tree order whose text equals the resolved string exactly, and
     * throws an AssertionError naming that text if there is none.
     */
    static MaterialButton button(View root, int textRes) {
        for (MaterialButton button : views(root, MaterialButton.class)) {
            if (button.getText().toString().equals(root.getContext().getString(textRes))) {
                return button;
            }
        }
        throw new AssertionError("no button " + root.getContext().getString(textRes));
    }
}
