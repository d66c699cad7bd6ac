/*
 * Drives MainActivity under Robolectric against AppHost's api to check account flows end to end.
 * Each test starts from a fresh host and a launched activity. Actions are clicks on real views,
 * and time moves only through advance and settle, so polling and delayed checks run in a fixed
 * order. Assertions read the secure store, the plan and message texts, toasts and the started
 * activities. The static helpers walk a dialog's view tree to find views by tag, type or label.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.vpn.ui.OrbState;
import app.vpn.ui.SavedStateController;

/** Registration, plan load, subscription sheet, checkout, payment polling, keys, recovery. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountTest {
    /**
     * Seconds in a day. Times in these tests are Unix seconds, the same unit as now().
     */
    static final long DAY = 86400L;
    AppHost host;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // A new host for every test, so stored secrets and server state do not carry over between
        // tests.
        host = new AppHost();
        activity = launch(host);
    }

    @After
    public void stop() {
        // Closes the host opened in start, even if the test failed.
        host.close();
    }

    @Test
    public void firstStartRegistersAndAnOfferOpensTheCheckout() throws Exception {
        // Registration happened during launch: a token exists, and the recovery code is four
        // groups of six uppercase hex digits joined by hyphens.
        assertNotNull(secret(activity, "access_token"));
        assertTrue(secret(activity, "recovery_code").matches("[0-9A-F]{6}(?:-[0-9A-F]{6}){3}"));
        // The same string is expected later whenever no plan has been granted.
        assertEquals(activity.getString(2131820906), planText(activity));
        Dialog sheet = click(activity.findViewById(R.id.btn_subscription));
        assertTrue(texts(sheet).contains(activity.getString(2131820825)));
        View purchase = tagged(sheet, "nova-subscription-purchase");
        assertTrue(purchase.isEnabled());
        Dialog plans = click(purchase);
        assertFalse(sheet.isShowing());
        click(tagged(plans, "nova-offer-month"));
        // settle lets the checkout request finish before the started activity is read.
        host.settle();
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        // The checkout opens as a Custom Tab. Its link carries the chosen plan and a checkout
        // fragment, and the session extra shows the intent was built with a session.
        assertTrue(checkout.getDataString().startsWith("https://portal.example/renew?plan=month#checkout="));
        assertTrue(checkout.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertFalse(activity.paymentGate.held);
    }

    @Test
    public void grantedSubscriptionShowsActiveWithItsDate() throws Exception {
        // The locked orb's refusal shows until a confirmed plan load.
        activity.connectionOrb.performClick();
        host.settle();
        assertEquals(activity.getString(R.string.error_connect_auth), message(activity));
        // Thirty days ahead in Unix seconds; formatDate must render it the same way the plan text
        // does.
        long until = now() + 30 * DAY;
        host.api.grantSubscription(secret(activity, "access_token"), until);
        // Granting the plan on the server changes nothing in the app until the plan loads again on
        // resume.
        reload(host);
        assertEquals(View.GONE, activity.findViewById(R.id.error_card).getVisibility());
        assertEquals(activity.getString(2131820582, activity.formatDate(until)), planText(activity));
        assertEquals(OrbState.OFF, activity.connectionOrb.getMode());
        Dialog sheet = click(activity.findViewById(R.id.btn_subscription));
        assertTrue(texts(sheet).contains(activity.getString(2131820878)));
    }

    @Test
    public void pendingPaymentKeepsPollingUntilPaid() throws Exception {
        String token = secret(activity, "access_token");
        String invoice = host.api.createInvoice(token, "month");
        // Stores a pending payment the way the app does, so the resume that follows checks this
        // invoice.
        activity.secureStore.putSecret("pending_payment", SavedStateController.buildPendingPayment(token, invoice, "subscription"));
        reload(host);
        // After 500 ms the invoice is still unpaid, so the plan text and the pending record are
        // unchanged.
        advance(host, 500);
        assertEquals(activity.getString(2131820906), planText(activity));
        assertNotNull(secret(activity, "pending_payment"));
        long paidAt = now();
        host.api.markInvoicePaid(invoice);
        // Another 2800 ms lets later checks run and find the invoice paid.
        advance(host, 2800);
        long until = activity.subscriptionPlan.expiresAt;
        // The end must be thirty days after some moment between paidAt and now, which is why a
        // range is checked rather than one value.
        assertTrue(until >= paidAt + 30 * DAY && until <= now() + 30 * DAY);
        assertEquals(activity.getString(2131820582, activity.formatDate(until)), planText(activity));
        assertNull(secret(activity, "pending_payment"));
    }

    @Test
    public void expiredOrForeignPendingPaymentIsDroppedWithItsMessage() throws Exception {
        String token = secret(activity, "access_token");
        String invoice = host.api.createInvoice(token, "month");
        host.api.markInvoiceExpired(invoice);
        activity.secureStore.putSecret("pending_payment", SavedStateController.buildPendingPayment(token, invoice, "subscription"));
        reload(host);
        advance(host, 500);
        // An expired invoice and a record under another token each show their own message string.
        assertEquals(activity.getString(2131820864), message(activity));
        assertNull(secret(activity, "pending_payment"));
        // A record made under another token cannot be checked.
        activity.secureStore.putSecret("pending_payment", SavedStateController.buildPendingPayment("other", invoice, "subscription"));
        reload(host);
        advance(host, 500);
        assertEquals(activity.getString(2131820868), message(activity));
        assertNull(secret(activity, "pending_payment"));
        // With the record gone, buying is possible again.
        assertTrue(tagged(click(activity.findViewById(R.id.btn_subscription)), "nova-subscription-purchase").isEnabled());
    }

    @Test
    public void accessKeyRedeemsAndAWrongKeyShowsItsError() throws Exception {
        // The only key the server knows, worth 30 days.
        host.api.addPromotionKey("SPRING-2026", 30);
        Dialog sheet = click(tagged(click(activity.findViewById(R.id.btn_subscription)), "nova-subscription-code"));
        EditText input = find(sheet.getWindow().getDecorView(), EditText.class);
        TextInputLayout layout = find(sheet.getWindow().getDecorView(), TextInputLayout.class);
        TextView submit = button(sheet, activity.getString(2131820573));
        input.setText("WINTER-2026");
        submit.performClick();
        // While the request is in flight, the button's label switches to another string.
        assertEquals(activity.getString(2131820576), submit.getText().toString());
        host.settle();
        // A wrong key keeps the sheet open, with an error on the input and the button enabled for
        // another try.
        assertEquals(activity.getString(2131820575), layout.getError().toString());
        assertTrue(sheet.isShowing() && submit.isEnabled());
        input.setText("SPRING-2026");
        submit.performClick();
        host.settle();
        // The right key closes the sheet, shows a toast with the days added, and updates the plan
        // text with the new end.
        assertFalse(sheet.isShowing());
        long until = activity.subscriptionPlan.expiresAt;
        assertEquals(activity.getString(2131820579, activity.getResources().getQuantityString(R.plurals.duration_days, 30, 30)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(2131820582, activity.formatDate(until)), planText(activity));
    }

    @Test
    public void recoveryCodeShowsAndASecondInstallRestoresTheAccount() throws Exception {
        String code = secret(activity, "recovery_code");
        long until = now() + 30 * DAY;
        host.api.grantSubscription(secret(activity, "access_token"), until);
        Dialog recovery = click(tagged(click(activity.findViewById(R.id.btn_subscription)), "nova-subscription-recovery"));
        host.settle();
        assertTrue(texts(recovery).contains(code));
        // FLAG_SECURE keeps the recovery sheet out of screenshots and the recent-apps preview.
        assertTrue((recovery.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // After takeInstall the next launch registers afresh: its recovery code differs and it has
        // no plan.
        host.takeInstall();
        MainActivity second = launch(host);
        assertNotEquals(code, secret(second, "recovery_code"));
        assertEquals(second.getString(2131820906), planText(second));
        // A well-formed code the server does not know shows an error and leaves the plan
        // unchanged.
        restoreWith(second, "0A1B2C-3D4E5F-600000-ABCDEF");
        assertEquals(second.getString(2131820880), message(second));
        assertEquals(second.getString(2131820906), planText(second));
        // Lower case is accepted; the first account's code brings back its recovery code and its
        // plan.
        restoreWith(second, code.toLowerCase());
        assertEquals(second.getString(2131820903), ShadowToast.getTextOfLatestToast());
        assertEquals(code, secret(second, "recovery_code"));
        assertEquals(second.getString(2131820582, second.formatDate(until)), planText(second));
    }

    @Test
    public void rejectedTokenIsRenewedByTheRecoveryCodeOrSignedOut() throws Exception {
        String token = secret(activity, "access_token");
        String code = secret(activity, "recovery_code");
        // The plan load renews a rejected token with the recovery code.
        host.api.failNext(401, "unauthorized");
        reload(host);
        String renewed = secret(activity, "access_token");
        assertNotEquals(token, renewed);
        // Renewal keeps the recovery code; only the access token changes.
        assertEquals(code, secret(activity, "recovery_code"));
        assertEquals(activity.getString(2131820906), planText(activity));
        // The payment check signs out on a rejected token: a new device registers.
        String invoice = host.api.createInvoice(renewed, "month");
        activity.secureStore.putSecret("pending_payment", SavedStateController.buildPendingPayment(renewed, invoice, "subscription"));
        reload(host);
        // Armed after the resume's plan load, so the 401 reaches the payment check that runs
        // within the next 500 ms.
        host.api.failNext(401, "unauthorized");
        advance(host, 500);
        // Unlike the plan load, this path replaces both the token and the recovery code and drops
        // the pending payment.
        assertNotEquals(renewed, secret(activity, "access_token"));
        assertNotEquals(code, secret(activity, "recovery_code"));
        assertNull(secret(activity, "pending_payment"));
        assertEquals(activity.getString(2131820906), planText(activity));
    }

    /** The recovery sheet's key entry (DialogActionListener 13, ClickHandler 0) with this code. */
    void restoreWith(MainActivity activity, String code) throws Exception {
        Dialog recovery = click(tagged(click(activity.findViewById(R.id.btn_subscription)), "nova-subscription-recovery"));
        // One label names both the button that opens the entry and the one that submits it; each
        // search stays within its own dialog.
        Dialog entry = click(button(recovery, activity.getString(R.string.add_key)));
        find(entry.getWindow().getDecorView(), EditText.class).setText(code);
        button(entry, activity.getString(R.string.add_key)).performClick();
        host.settle();
    }

    // ---- helpers shared with DevicesTest ----

    /** Launches the app and lets the checks that follow the first plan load run. */
    static MainActivity launch(AppHost host) throws Exception {
        MainActivity activity = host.launch();
        advance(host, 500);
        return activity;
    }

    /** The user leaves the app and comes back: the plan loads again. */
    static void reload(AppHost host) throws Exception {
        host.controller.pause().resume();
        // settle lets the load finish before the test reads the screen.
        host.settle();
    }

    static void advance(AppHost host, long millis) throws Exception {
        // Moves the main looper's clock forward, runs every task due in that time, then settles
        // whatever those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    static long now() {
        // Unix seconds, the unit of subscription end times such as expiresAt.
        return System.currentTimeMillis() / 1000L;
    }

    static String secret(MainActivity activity, String name) throws Exception {
        return activity.secureStore.getSecret(name);
    }

    static String planText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.subscription_text)).getText().toString();
    }

    static String message(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.message_text)).getText().toString();
    }

    /** Clicks the view and returns the sheet that is shown last. */
    static Dialog click(View view) {
        view.performClick();
        // Idling the main looper lets the click's dialog appear before the latest one is read. If
        // the click opens none, the previous dialog is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static View tagged(Dialog sheet, String tag) {
        // Returns null when no view in the window has the tag.
        return sheet.getWindow().getDecorView().findViewWithTag(tag);
    }

    static String texts(Dialog sheet) {
        StringBuilder out = new StringBuilder();
        collect(sheet.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Depth first, with parents before children and one line per TextView. Buttons count too,
     * shown or not.
     */
    static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static MaterialButton button(Dialog sheet, String text) {
        return find(sheet.getWindow().getDecorView(), MaterialButton.class, text);
    }

    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /** The first view of the type (with the text, when given) in the tree. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // contentEquals compares characters only, so a styled label still matches a plain string.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing in the tree matches, so a caller that chains on the result
        // fails at that point.
        return null;
    }
}
