/*
 * Drives the settings page of MainActivity on an AppHost. Apps picked in the picker and typed
 * domains are stored, survive recreation and reach the tunnel on connect or reconnect, while
 * malformed domains and those past the limit are refused. The language sheet recreates the
 * activity in Russian and back, and the mode, help, share and account sheets lead where their
 * buttons say. launch opens the settings tab, connect grants a plan and starts the tunnel, and
 * views are found by walking the tree, with clickable climbing from a found text to the view that
 * takes the click.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.welnenix.vpn.ServersTest.withText;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.vpn.ui.ExpandableCard;

/** Excluded apps and domains, applying them while connected, language, modes, sheets. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {
    AppHost host;
    /**
     * Reassigned after each recreation, together with host.activity, because host.controller.get
     * then returns the new instance.
     */
    MainActivity activity;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * In the first test the apps are registered with install before this call, so they are already
     * listed when the picker opens.
     */
    MainActivity launch() throws Exception {
        activity = host.launch();
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_settings);
        return activity;
    }

    /** Subscribes the account by the test's own call, then connects as the user does. */
    void connect() throws Exception {
        // Settles before the access token is read so the launch's own work has finished; the pause
        // and resume then come before the orb click, as in ServersTest.
        host.settle();
        host.api.grantSubscription(activity.secureStore.getSecret("access_token"), System.currentTimeMillis() / 1000 + 30 * 86400);
        host.controller.pause().resume();
        host.settle();
        activity.connectionOrb.performClick();
        host.settle();
        reconnect();
    }

    /** The consent the app asks for on each start of the tunnel, and the service's start. */
    void reconnect() throws Exception {
        host.answerVpnConsent(true);
        host.runStartedServices();
        // Fails the test unless tunnelController reports ready after the service has run.
        assertTrue(activity.tunnelController.ready);
    }

    Dialog sheet() {
        return ShadowDialog.getLatestDialog();
    }

    static View clickable(View view) {
        // Climbs parents until one is clickable. The view passed must sit inside a clickable one,
        // since the root's parent is not a View and the cast would fail.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    void install(String packageName, String label) {
        // Registers a launcher entry for packageName with label as its name, so the app picker
        // lists it as an installed launchable app.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /** Opens the app picker, picks the app whose card reads label and saves. */
    void excludeApp(String label) throws Exception {
        activity.findViewById(R.id.excluded_apps_button).performClick();
        host.settle();
        Dialog picker = sheet();
        ((EditText) picker.findViewById(R.id.app_picker_search)).setText(label.substring(1, 4).toLowerCase());
        // The search uses characters 1 to 3 of the label in lower case, "aps" for "Maps" and "ank"
        // for "Bank", and must leave exactly one card. The click checks that card, and its content
        // description starts with the label and a comma.
        LinearLayout list = picker.findViewById(R.id.app_picker_list);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        assertTrue(list.getChildAt(0).getContentDescription().toString().startsWith(label + ", "));
        assertTrue(((NovaSurfaceCard) list.getChildAt(0)).isChecked());
        picker.findViewById(R.id.app_picker_save).performClick();
        host.settle();
        assertFalse(picker.isShowing());
    }

    @Test
    public void aSavedAppExclusionPersistsAndIsLeftOutOfTheVpn() throws Exception {
        install("com.example.maps", "Maps");
        install("org.example.bank", "Bank");
        launch();
        activity.findViewById(R.id.excluded_apps_button).performClick();
        host.settle();
        // The installed launchable apps, sorted, this app's own package left out.
        LinearLayout list = sheet().findViewById(R.id.app_picker_list);
        // With Maps and Bank installed, Bank comes first, and its description adds the string
        // checked here after the comma.
        assertEquals(2, list.getChildCount());
        assertEquals("Bank, " + activity.getString(2131820916), list.getChildAt(0).getContentDescription());
        sheet().dismiss();
        excludeApp("Maps");
        assertEquals(activity.getString(2131820931, 1), ((TextView) activity.findViewById(R.id.excluded_apps_count)).getText().toString());
        // The count of one excluded app is read again after recreation, so it comes from stored
        // settings, not from the view that was replaced.
        host.controller.recreate();
        activity = host.activity = (MainActivity) host.controller.get();
        assertEquals(activity.getString(2131820931, 1), ((TextView) activity.findViewById(R.id.excluded_apps_count)).getText().toString());

        connect();
        // ShadowVpnBuilder.disallowed holds the packages left out of the tunnel. It is cleared
        // before the second change so only the new build's list is compared: Maps, then Bank.
        assertEquals(Arrays.asList("com.example.maps"), ShadowVpnBuilder.disallowed);

        // A change while connected is applied by reconnecting.
        ShadowVpnBuilder.disallowed.clear();
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_settings);
        excludeApp("Bank");
        // Right after the save while connected, the domain status line shows this text; the
        // service then runs, consent is answered again, and the tunnel comes back ready.
        assertEquals(activity.getString(2131820918), ((TextView) activity.findViewById(R.id.domain_status)).getText().toString());
        host.runStartedServices();
        reconnect();
        assertEquals(Arrays.asList("com.example.maps", "org.example.bank"), ShadowVpnBuilder.disallowed);
    }

    @Test
    public void excludedDomainsAreConfirmedOnceAndRoutedDirectInTheXrayConfig() throws Exception {
        launch();
        EditText input = activity.findViewById(R.id.domain_input);
        LinearLayout domains = activity.findViewById(R.id.domain_list);
        // Mixed case and a trailing dot: the list shows "example.com", lower-cased and without the
        // dot, and the input is empty afterwards.
        input.setText("Example.COM.");
        activity.findViewById(R.id.domain_add_button).performClick();
        // The first domain asks for the warning's confirmation before anything is stored.
        Dialog warning = sheet();
        assertTrue(warning.isShowing());
        assertNotNull(withText(warning.getWindow().getDecorView(), activity.getString(R.string.domain_warning_text)));
        assertEquals(0, domains.getChildCount());
        warning.findViewById(R.id.domain_warning_confirm).performClick();
        assertEquals(1, domains.getChildCount());
        assertNotNull(withText(domains, "example.com"));
        assertEquals("", input.getText().toString());

        // A full URL reduces to its host, "news.example.org", dropping scheme, path and query. The
        // keyboard's done action adds it as the button does, and no new warning opens, since the
        // latest dialog is still the first one.
        input.setText("https://News.example.org/path?q=1");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertSame(warning, sheet());
        assertEquals(2, domains.getChildCount());
        // The remove control is found by the content description formatted with the domain, not by
        // its text.
        View remove = findByDescription(domains, activity.getString(2131820926, "example.com"));
        remove.performClick();
        assertEquals(1, domains.getChildCount());
        assertNotNull(withText(domains, "news.example.org"));

        connect();
        // serverName is read here as the config text the service ran, so a removed domain must be
        // absent from it and a kept one present as "domain:" plus the name.
        String config = activity.tunnelController.serverName;
        assertTrue(config, config.contains("domain:news.example.org"));
        assertFalse(config.contains("domain:example.com"));
    }

    @Test
    public void malformedAndSurplusDomainsAreRefused() throws Exception {
        launch();
        EditText input = activity.findViewById(R.id.domain_input);
        input.setText("bad_domain");
        activity.findViewById(R.id.domain_add_button).performClick();
        assertEquals(activity.getString(2131820921), input.getError().toString());

        Set<String> stored = new HashSet<>();
        // 63 domains are written straight into the preferences with commit, so they are on disk
        // before refreshList reads them. The 64th, added through the input, still brings up the
        // warning, which is confirmed.
        for (int i = 1; i <= 63; i++) {
            stored.add("site" + i + ".example.com");
        }
        activity.configRepository.store.prefs.edit().putStringSet("excluded_domains", stored).commit();
        activity.exclusionController.refreshList();
        input.setText("site64.example.com");
        activity.findViewById(R.id.domain_add_button).performClick();
        sheet().findViewById(R.id.domain_warning_confirm).performClick();
        assertEquals(64, activity.configRepository.snapshot().excludedDomains.size());
        input.setText("site65.example.com");
        activity.findViewById(R.id.domain_add_button).performClick();
        // The 65th is refused with the plural text for 64, and the stored count stays at 64, so 64
        // is the limit.
        assertEquals(activity.getResources().getQuantityString(2131755010, 64, 64), input.getError().toString());
        assertEquals(64, activity.configRepository.snapshot().excludedDomains.size());
    }

    @Test
    public void theLanguageSheetSwitchesToRussianAndBack() throws Exception {
        launch();
        TextView button = activity.findViewById(R.id.btn_language);
        // The button reads "Language" on an English start and "Язык" after switching. It is looked
        // up again each time because the switch replaces the activity.
        assertEquals("Language", button.getText().toString());
        pickLanguage("Русский");
        assertEquals("Язык", ((TextView) activity.findViewById(R.id.btn_language)).getText().toString());
        // The sheet marks the language in use.
        activity.findViewById(R.id.btn_language).performClick();
        // The checked card is found by climbing from the language's name to its clickable
        // NovaSurfaceCard.
        assertTrue(((NovaSurfaceCard) clickable(withText(sheet().getWindow().getDecorView(), "Русский"))).isChecked());
        sheet().dismiss();
        pickLanguage("English");
        assertEquals("Language", ((TextView) activity.findViewById(R.id.btn_language)).getText().toString());
    }

    void pickLanguage(String name) throws Exception {
        // The pick recreates the activity, so after settle the new instance is read from the
        // controller into both the field and host.activity before the tab is checked.
        activity.findViewById(R.id.btn_language).performClick();
        clickable(withText(sheet().getWindow().getDecorView(), name)).performClick();
        host.settle();
        activity = host.activity = (MainActivity) host.controller.get();
        // The recreated screen shows the page of the tab it keeps.
        assertEquals(R.id.navigation_settings, activity.bottomNavigation.getSelectedItemId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_settings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.page_home).getVisibility());
    }

    @Test
    public void eachModeCardOpensAndItsButtonsLeadOn() throws Exception {
        launch();
        // Automatic: two cards, one open at a time; its button opens the Pay tab.
        View mode = openMode(2131820814);
        assertEquals(2, cards(mode).length);
        ExpandableCard[] cards = cards(mode);
        assertTrue(cards[0].expanded);
        cards[1].performClick();
        assertFalse(cards[0].expanded);
        assertTrue(cards[1].expanded);
        clickable(withText(mode, activity.getString(R.string.mode_auto_keys_button))).performClick();
        assertEquals(R.id.navigation_pay, activity.bottomNavigation.getSelectedItemId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_pay).getVisibility());

        // Bypass: three cards; the add button leads to the excluded domains, the pick button to the key sheet.
        mode = openMode(2131820815);
        assertEquals(3, cards(mode).length);
        clickable(withText(mode, activity.getString(R.string.servers_add_button))).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_settings).getVisibility());
        // The mode sheet is opened again after the add button's click took the screen to the
        // settings page.
        mode = openMode(2131820815);
        // Its label names the sheet it opens.
        assertTrue(activity.getString(R.string.mode_bl_pick_button).contains(activity.getString(2131820852).toLowerCase()));
        // The pick button's label must contain the lower-cased title that the opened sheet then
        // shows.
        clickable(withText(mode, activity.getString(R.string.mode_bl_pick_button))).performClick();
        assertNotNull(withText(sheet().getWindow().getDecorView(), activity.getString(2131820852)));

        // Masking: its two buttons open the devices sheet, for an invitation and for a code.
        mode = openMode(2131820828);
        assertEquals(3, cards(mode).length);
        clickable(withText(mode, activity.getString(R.string.mode_fg_details_button))).performClick();
        host.settle();
        // The details button opens the devices sheet as keyDialog. The hide button opens it too
        // and leaves keyConfirmDialog as the latest dialog on top.
        assertSame(activity.devicesSheet, activity.keyDialog);
        assertTrue(activity.devicesSheet.isShowing());
        activity.devicesSheet.dismiss();
        mode = openMode(2131820828);
        clickable(withText(mode, activity.getString(R.string.mode_fg_hide_button))).performClick();
        host.settle();
        assertTrue(activity.devicesSheet.isShowing());
        assertSame(sheet(), activity.keyConfirmDialog);
    }

    View openMode(int titleRes) {
        // Clicks the modes button and then the card whose text contains the title; the view
        // returned belongs to the latest dialog, the mode's own sheet.
        activity.findViewById(R.id.btn_modes).performClick();
        clickable(withText(sheet().getWindow().getDecorView(), activity.getString(titleRes))).performClick();
        return sheet().getWindow().getDecorView();
    }

    static ExpandableCard[] cards(View root) {
        // Collects every ExpandableCard depth first in tree order, nested ones included, so index
        // 0 is the first card in the layout.
        ArrayList<ExpandableCard> found = new ArrayList<>();
        collect(root, found);
        return found.toArray(new ExpandableCard[0]);
    }

    static void collect(View view, List<ExpandableCard> found) {
        if (view instanceof ExpandableCard) {
            found.add((ExpandableCard) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    static View button(View view, String text) {
        // Unlike withText, this needs a Button with exactly the given text; MaterialButton counts,
        // since it extends Button.
        if (view instanceof android.widget.Button && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View findByDescription(View view, String description) {
        // Needs an exact match on the content description; a view with none gives "null" through
        // String.valueOf.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void helpShareAndAccountSheetsLeadOn() throws Exception {
        launch();
        activity.findViewById(R.id.btn_help).performClick();
                // The help sheet's support button starts an activity, read back through the
                // shadow, and its data string is compared.
                clickable(button(sheet().getWindow().getDecorView(), activity.getString(R.string.help_support))).performClick();
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://t.me/example_support", support.getDataString());

        activity.findViewById(R.id.btn_share).performClick();
        // The invite on the share sheet opens the devices sheet, as in DevicesTest.
        clickable(withText(sheet().getWindow().getDecorView(), activity.getString(2131820652))).performClick();
        host.settle();
        assertTrue(activity.devicesSheet.isShowing());
        activity.devicesSheet.dismiss();

        activity.findViewById(R.id.btn_account_sheet).performClick();
        View account = sheet().getWindow().getDecorView();
        // The account sheet marks its entries with tags; the recovery entry opens statusDialog as
        // the latest dialog.
        assertNotNull(account.findViewWithTag("nova-account-devices"));
        account.findViewWithTag("nova-account-recovery").performClick();
        assertSame(sheet(), activity.statusDialog);
    }
}
