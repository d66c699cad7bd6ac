/*
 * Handles taps on the main screen's controls, with the action code given at construction deciding
 * what opens. Most codes either call one of MainActivity's show...Sheet methods or build a bottom
 * sheet on the spot through the activity's helpers (createSheet, sheetContent, addTitle, addText,
 * addOption, addButton, addMenuRow) and then show it. The sheets built on the spot cover
 * connection modes, the subscription, the admin user list, the server list and the language. Their
 * rows get further listeners (ModeSelectListener, DialogActionListener, RetestClickListener,
 * SearchWatcher) that are given the sheet. The admin sheet also sets FLAG_SECURE on the windows
 * while it opens, and it shares mutable state with its listeners.
 */
package app.vpn.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Selects the handler in onClick: 0 to 13 pick a case, and any other value opens the language
     * sheet.
     */
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // -2 is LayoutParams.WRAP_CONTENT; enabled is reused by cases 4 and 11 for two unrelated
        // flags.
        int wrapHeight = -2;
        boolean enabled = true;
        switch (action) {
            case 0: {
                MainActivity activity = this.activity;
                BottomSheetDialog sheet = activity.createSheet();
                LinearLayout content = activity.sheetContent(sheet);
                activity.addTitle(content, 2131820816);
                // Each mode option gets its own ModeSelectListener, carrying the sheet, the
                // option's string resource, a second resource and an index of 0, 1 or 2.
                activity.addOption(content, activity.getString(2131820814), "", false, new ModeSelectListener(activity, sheet, 2131820814, 2131820805, 0), "");
                activity.addOption(content, activity.getString(2131820815), "", false, new ModeSelectListener(activity, sheet, 2131820815, 2131820833, 1), "");
                activity.addOption(content, activity.getString(2131820828), "", false, new ModeSelectListener(activity, sheet, 2131820828, 2131820827, 2), "");
                sheet.show();
                return;
            }
            case 1: {
                this.activity.showAccountSheet();
                return;
            }
            case 2: {
                this.activity.showHelpSheet();
                return;
            }
            case 3: {
                this.activity.showShareSheet();
                return;
            }
            case 4: {
                MainActivity activity = this.activity;
                // The sheet is built only while the activity is resumed and is neither finishing
                // nor destroyed, so no dialog is attached to a window that is going away.
                if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                    // A missing plan triggers reloadAccount, but the sheet is still built from
                    // whatever subscriptionPlan holds right after that call.
                    if (activity.subscriptionPlan == null) {
                        activity.reloadAccount();
                    }
                    SubscriptionPlan plan = activity.subscriptionPlan;
                    int deviceStatusCode = XrayProfiles.deviceStatusCode(plan);
                    BottomSheetDialog sheet = activity.createSheet();
                    LinearLayout content = activity.sheetContent(sheet);
                    activity.addTitle(content, 2131820824);
                    // Status 1 shows one message, status 2 shows a message formatted with the
                    // plan's expiry through formatDate, and any other code shows a third; the
                    // second line is added only when the status is not 1.
                    activity.addText(content,
                            deviceStatusCode == 1 ? activity.getString(2131820831) :
                            (deviceStatusCode == 2 ? activity.getString(2131820582, activity.formatDate(plan.expiresAt)) : activity.getString(2131820906)),
                            true);
                    if (deviceStatusCode != 1) {
                        activity.addText(content, activity.getString(deviceStatusCode == 2 ? 2131820835 : 2131820825), false);
                    }
                    View addPrimary = activity.addButton(content, deviceStatusCode == 2 ? 2131820878 : 2131820621, new DialogActionListener(activity, sheet, 6));
                    // The string tags label the purchase button and the three menu rows.
                    addPrimary.setTag("nova-subscription-purchase");
                    // The purchase button is enabled only when the plan lists payment providers,
                    // the status is not 1, the payment gate is not held and the plan is confirmed.
                    // For example, status 2 with two providers but a held gate gives a disabled
                    // button.
                    if (plan == null || plan.paymentProviders.isEmpty() || deviceStatusCode == 1) {
                        enabled = false;
                    } else {
                        CounterGate gate = activity.paymentGate;
                        boolean held;
                        synchronized (gate) {
                            held = gate.held;
                        }
                        enabled = !held && !activity.planUnconfirmed;
                    }
                    addPrimary.setEnabled(enabled);
                    activity.addMenuRow(content, 2131820852, 2131165339, "nova-subscription-code", new DialogActionListener(activity, sheet, 7));
                    activity.addMenuRow(content, 2131820823, 2131165357, "nova-subscription-devices", new DialogActionListener(activity, sheet, 8));
                    activity.addMenuRow(content, 2131820877, 2131165320, "nova-subscription-recovery", new DialogActionListener(activity, sheet, 9));
                    sheet.show();
                    return;
                }
                return;
            }
            case 5: {
                this.activity.showDevicesSheet(0);
                return;
            }
            case 6: {
                this.activity.showPlansSheet();
                return;
            }
            case 7: {
                this.activity.showDevicesSheet(1);
                return;
            }
            case 8: {
                this.activity.showDevicesSheet(2);
                return;
            }
            case 9: {
                this.activity.showDevicesSheet(0);
                return;
            }
            case 10: {
                MainActivity activity = this.activity;
                activity.getClass();
                view.performHapticFeedback(6);
                activity.prepareToggle();
                activity.toggleConnection();
                return;
            }
            case 11: {
                MainActivity activity = this.activity;
                // Without the admin gate held, only the admin views are refreshed. With it, a new
                // admin sheet is built unless one is already showing, so repeated taps do not
                // stack sheets.
                if (!activity.adminGate.held) {
                    activity.refreshAdminViews();
                    return;
                }
                Dialog dialog = activity.adminDialog;
                if (dialog == null || !dialog.isShowing()) {
                    BottomSheetDialog sheet = activity.createSheet();
                    LinearLayout content = activity.sheetContent(sheet);
                    activity.addTitle(content, 2131820610);
                    TextView textView = new TextView(activity);
                    textView.setTypeface(activity.typeface);
                    textView.setText(2131820606);
                    textView.setTextColor(activity.getColor(2131034904));
                    textView.setTextSize(13.0f);
                    textView.setLineSpacing(activity.dp(2), 1.0f);
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the width and
                    // wraps its height.
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                    p.topMargin = activity.dp(12);
                    content.addView(textView, p);
                    TextView statusView = new TextView(activity);
                    statusView.setTypeface(activity.typeface);
                    statusView.setText(2131820607);
                    statusView.setTextColor(activity.getColor(2131034902));
                    statusView.setTextSize(13.0f);
                    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, wrapHeight);
                    statusParams.topMargin = activity.dp(16);
                    content.addView(statusView, statusParams);
                    LinearLayout userList = new LinearLayout(activity);
                    userList.setOrientation(1);
                    LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, wrapHeight);
                    listParams.topMargin = activity.dp(2);
                    content.addView(userList, listParams);
                    // The retest button starts hidden, since 8 is View.GONE.
                    MaterialButton materialButton = activity.addButton(content, 2131820608, null);
                    materialButton.setVisibility(8);
                    // The busy flag and the one-element loaded count are shared mutable state,
                    // handed to the retest button, the dismiss cleanup and the first check.
                    final AtomicBoolean busy = new AtomicBoolean(false);
                    int[] loaded = new int[]{0};
                    // Each new admin sheet takes the next generation number, which is passed both
                    // to the retest listener and to the first page load.
                    long generation = activity.adminGeneration.incrementAndGet();
                    materialButton.setOnClickListener(new RetestClickListener(activity, sheet, generation, userList, statusView, materialButton, busy, loaded));
                    // 0x2000 and 8192 are WindowManager.LayoutParams.FLAG_SECURE. enabled is
                    // reused here and ends true only when the activity window already had the
                    // flag.
                    if ((activity.getWindow().getAttributes().flags & 0x2000) == 0) {
                        enabled = false;
                    }
                    // whether the window already had FLAG_SECURE before this dialog
                    final boolean alreadySecure = enabled;
                    sheet.setOnDismissListener(new CloseCleanupListener(activity, busy, userList, statusView, sheet, alreadySecure));
                    activity.adminDialog = sheet;
                    // The secure flag goes on the activity window before showing and on the
                    // sheet's own window once the sheet has one, because the sheet's window is
                    // separate from the activity's.
                    activity.getWindow().addFlags(8192);
                    try {
                        sheet.show();
                        if (sheet.getWindow() != null) {
                            sheet.getWindow().addFlags(8192);
                        }
                    } catch (RuntimeException e) {
                        activity.adminDialog = null;
                        if (!alreadySecure) {
                            activity.getWindow().clearFlags(8192);
                        }
                        throw e;
                    }
                    // The first page of users loads only after the sheet has been shown.
                    activity.loadAdminUsersPage(sheet, generation, userList, statusView, materialButton, busy, loaded);
                }
                return;
            }
            case 12: {
                this.activity.showPlansSheet();
                return;
            }
            case 13: {
                MainActivity activity = this.activity;
                ServerCatalog catalog = activity.serverCatalog;
                // With no catalog or an empty region list, a message is shown and the account is
                // reloaded instead of opening an empty sheet.
                if (catalog == null || ((List) catalog.second).isEmpty()) {
                    activity.showMessage(activity.getString(2131820896));
                    activity.reloadAccount();
                    return;
                }
                List regions = (List) catalog.second;
                BottomSheetDialog sheet = activity.createSheet();
                LinearLayout content = activity.sheetContent(sheet);
                activity.addTitle(content, 2131820895);
                // The plural form is chosen by the region count, and the same count is filled into
                // the text.
                activity.addText(content, activity.getResources().getQuantityString(2131755009, regions.size(), Integer.valueOf(regions.size())), false);
                LinearLayout list = new LinearLayout(activity);
                list.setOrientation(1);
                EditText searchField = new EditText(activity);
                searchField.setTag("nova-server-search");
                searchField.setTypeface(activity.typeface);
                searchField.setTextSize(14.0f);
                searchField.setImeOptions(268435459);
                searchField.setSingleLine(true);
                searchField.setHint(2131820894);
                searchField.setInputType(16385);
                searchField.setTextColor(activity.getColor(2131034903));
                searchField.setHintTextColor(activity.getColor(2131034904));
                searchField.setBackgroundResource(2131165319);
                searchField.setPadding(activity.dp(18), 0, activity.dp(18), 0);
                searchField.setMinHeight(activity.dp(54));
                LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(-1, wrapHeight);
                ps.topMargin = activity.dp(12);
                content.addView(searchField, ps);
                NestedScrollView scroller = new NestedScrollView(activity, null);
                scroller.setClipToPadding(false);
                scroller.setFillViewport(false);
                scroller.setOverScrollMode(1);
                scroller.addView(list, new FrameLayout.LayoutParams(-1, wrapHeight));
                // The scroller is given a fixed height only when there are more than 12 regions.
                // If dp(240), dp(300) and dp(420) return 600, 750 and 1050 on a screen 2000 pixels
                // tall, parentX = max(600, 1250) = 1250 and the height is min(1050, 1250) = 1050.
                int parentX = Math.max(activity.dp(240), activity.getResources().getDisplayMetrics().heightPixels - activity.dp(300));
                LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(-1, regions.size() > 12 ? Math.min(activity.dp(420), parentX) : wrapHeight);
                scrollerParams.topMargin = activity.dp(8);
                content.addView(scroller, scrollerParams);
                // Each text change goes to SearchWatcher together with the list, catalog and
                // sheet; the initial fill below uses an empty query.
                searchField.addTextChangedListener(new SearchWatcher(activity, list, catalog, sheet));
                activity.fillServerList(list, catalog, sheet, "");
                sheet.show();
                return;
            }
            default: {
                MainActivity activity = this.activity;
                activity.getClass();
                String lang = XrayProfiles.resolveLanguage(activity);
                BottomSheetDialog sheet = activity.createSheet();
                LinearLayout content = activity.sheetContent(sheet);
                activity.addTitle(content, 2131820686);
                // The boolean argument is true for the option whose code equals the resolved
                // language; only "ru" and "en" are compared, so any other language gives false for
                // both.
                activity.addOption(content, activity.getString(2131820685), "", "ru".equals(lang), new DialogActionListener(activity, sheet, 4), "");
                activity.addOption(content, activity.getString(2131820684), "", "en".equals(lang), new DialogActionListener(activity, sheet, 5), "");
                sheet.show();
                return;
            }
        }
    }
}
