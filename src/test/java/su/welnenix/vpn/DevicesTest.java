/*
 * Drives the devices sheet of MainActivity on one AppHost that can hold several installs in turn.
 * In the first test a subscribed owner issues a pairing code, and the owner's install state is set
 * aside while a fresh install joins with that code. The owner's state is then put back to remove
 * the new device, first through a failed request and then for real. The second test stays on a
 * free plan, where the invite is refused and pairing codes fail first on their form, then at the
 * server.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static su.welnenix.vpn.AccountTest.DAY;
import static su.welnenix.vpn.AccountTest.button;
import static su.welnenix.vpn.AccountTest.click;
import static su.welnenix.vpn.AccountTest.find;
import static su.welnenix.vpn.AccountTest.launch;
import static su.welnenix.vpn.AccountTest.now;
import static su.welnenix.vpn.AccountTest.planText;
import static su.welnenix.vpn.AccountTest.reload;
import static su.welnenix.vpn.AccountTest.secret;
import static su.welnenix.vpn.AccountTest.texts;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Map;

/** The devices of the account, removing one, pairing codes. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DevicesTest {
    AppHost host;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        activity = launch(host);
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void aPairingCodeJoinsASecondInstallAndTheOwnerRemovesIt() throws Exception {
        // The same until value is granted here and later compared, through formatDate, with the
        // plan text of the joined install, so both checks must come from this one variable.
        long until = now() + 30 * DAY;
        host.api.grantSubscription(secret(activity, "access_token"), until);
        reload(host);
        Dialog devices = openDevices(activity);
        // Formatted with 1 and 5 before pairing; the same string shows 2 and 5 once the second
        // install has joined, and 1 and 5 again after that install is removed.
        assertTrue(texts(devices).contains(activity.getString(2131820669, 1, 5)));
        MaterialButton invite = button(devices, activity.getString(2131820652));
        assertTrue(invite.isEnabled());
        invite.performClick();
        host.settle();
        assertEquals(View.GONE, invite.getVisibility());
        assertTrue(texts(devices).contains(activity.getString(2131820655,
                activity.getResources().getQuantityString(R.plurals.duration_minutes, 10, 10))));
        String code = null;
        // Keeps the last line made of five hyphen-joined groups of four characters from 2-9 and
        // A-Z: "ABCD-EFGH-JKMN-PQRS-TVWX" matches, while "ABCD-EFGH" or anything with 0, 1 or
        // lower case does not. If no line matches, code stays null and the join step below fails
        // on toLowerCase.
        for (String line : texts(devices).split("\n")) {
            code = line.matches("[2-9A-Z]{4}(?:-[2-9A-Z]{4}){4}") ? line : code;
        }
        // The map taken here goes back through putInstall below, so the owner can be launched
        // again after the second install has used the host.
        Map<String, Map<String, ?>> owner = host.takeInstall();

        MainActivity second = launch(host);
        assertEquals(second.getString(2131820906), planText(second));
        Dialog own = openDevices(second);
        Dialog join = click(button(own, second.getString(R.string.add_key)));
        // The code is typed in lower case with spaces in place of hyphens, so the join has to
        // accept that form as well.
        find(join.getWindow().getDecorView(), EditText.class).setText(code.toLowerCase().replace('-', ' '));
        button(join, second.getString(R.string.action_open_profile)).performClick();
        host.settle();
        assertFalse(join.isShowing() || own.isShowing());
        assertEquals(second.getString(2131820582, second.formatDate(until)), planText(second));

        host.takeInstall();
        host.putInstall(owner);
        activity = launch(host);
        devices = openDevices(activity);
        assertTrue(texts(devices).contains(activity.getString(2131820669, 2, 5)));
        assertTrue(texts(devices).contains(activity.getString(2131820642)));
        // A removal that fails shows its error and lets the next one run.
        host.api.failNext(500, "server_error");
        // After failNext the first removal gets a 500 response, and the sheet shows the same error
        // text as the unknown pairing code in the other test. The second call then goes through
        // and leaves one device with no revoke control.
        removeTheOtherDevice(devices);
        assertTrue(texts(devices).contains(activity.getString(2131820897)));
        removeTheOtherDevice(devices);
        assertTrue(texts(devices).contains(activity.getString(2131820669, 1, 5)));
        assertNull(revokeButton(devices));
    }

    @Test
    public void failedInviteAndBadPairingCodesShowTheirErrorsAndGiveTheControlsBack() throws Exception {
        // On a free plan the list leaves the invite button disabled, drawn apart from the enabled accent.
        MaterialButton disabled = button(openDevices(activity), activity.getString(2131820652));
        // The tint is read for the button's current drawable state, with 0 if no state matches, so
        // a disabled button must not resolve to the green accent.
        assertFalse(disabled.isEnabled());
        assertNotEquals(activity.getColor(R.color.accent_green),
                disabled.getBackgroundTintList().getColorForState(disabled.getDrawableState(), 0));
        activity.devicesSheet.dismiss();
        // Share → invite on a free plan: the server refuses, the button comes back (enabled as the list says).
        Dialog share = click(activity.findViewById(R.id.btn_share));
        Dialog devices = click(button(share, activity.getString(2131820652)));
        host.settle();
        MaterialButton invite = button(devices, activity.getString(2131820652));
        // Unlike the issued code in the first test, the refused invite leaves the button visible,
        // and probeGate is not left held.
        assertEquals(View.VISIBLE, invite.getVisibility());
        assertTrue(texts(devices).contains(activity.getString(2131820906)));
        assertFalse(activity.probeGate.held);

        Dialog join = click(button(devices, activity.getString(R.string.add_key)));
        EditText input = find(join.getWindow().getDecorView(), EditText.class);
        TextInputLayout layout = find(join.getWindow().getDecorView(), TextInputLayout.class);
        MaterialButton next = button(join, activity.getString(R.string.action_open_profile));
        assertEquals(activity.getString(R.string.invite_code_hint), layout.getHint().toString());
        input.setText("ABCD-EFGH");
        next.performClick();
        // No settle runs here: the two-group code is rejected on the click itself, and
        // accountGate.token stays 0.
        assertEquals(activity.getString(R.string.activation_key_invalid), layout.getError().toString());
        assertEquals(0L, activity.accountGate.token);
        // A well-formed code the server does not know: its error, and the controls back.
        input.setText("ABCD-EFGH-JKMN-PQRS-TVWX");
        next.performClick();
        host.settle();
        assertEquals(activity.getString(2131820897), layout.getError().toString());
        // After the server's refusal the dialog stays open, the input and button are enabled
        // again, the button's label is back to action_open_profile and accountGate is not held.
        assertTrue(input.isEnabled() && next.isEnabled() && join.isShowing());
        assertEquals(activity.getString(R.string.action_open_profile), next.getText().toString());
        assertFalse(activity.accountGate.held);
    }

    /**
     * Uses the host field for settle, so the activity passed in must run on that host; settling
     * before returning lets callers read the loaded list.
     */
    Dialog openDevices(MainActivity activity) throws Exception {
        Dialog devices = click(activity.findViewById(R.id.btn_devices));
        host.settle();
        return devices;
    }

    /**
     * Reads its strings from the activity field, which by then is the owner's relaunched install;
     * revokeButton must find a control, or click receives null.
     */
    void removeTheOtherDevice(Dialog devices) throws Exception {
        Dialog confirm = click(revokeButton(devices));
        click(button(confirm, activity.getString(R.string.next)));
        host.settle();
    }

    View revokeButton(Dialog devices) {
        ArrayList<View> found = new ArrayList<>();
        // Matches the revoke control by content description rather than shown text; returns null
        // when none is left, which the first test asserts after the last removal.
        devices.getWindow().getDecorView().findViewsWithText(found, activity.getString(2131820661), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }
}
