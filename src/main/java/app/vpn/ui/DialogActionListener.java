/*
 * Click handler for buttons on the app's bottom sheets, where the action number decides what a tap
 * does. Most actions dismiss the current sheet before opening the next one, so only one sheet is
 * shown at a time; others confirm the sheet, set the language or reconnect. Action 9 builds a
 * linked-status sheet and hands its inner layout to a background XrayTask. Any value outside 0 to
 * 12, such as the 13 used by that sheet's button, builds a key entry sheet whose button is handled
 * by ClickHandler.
 */
package app.vpn.ui;

import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.wireguard.android.backend.Tunnel;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class DialogActionListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;

    public DialogActionListener(MainActivity activity, BottomSheetDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                this.activity.confirmDialog(this.dialog);
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                BottomSheetDialog sheetDialog = this.dialog;
                mainActivity.getClass();
                sheetDialog.dismiss();
                // Reconnects to the pending server only when deviceStatusCode of the plan is 2 and
                // the tunnel is not already UP, so dismissing while connected does nothing more.
                if (XrayProfiles.deviceStatusCode(mainActivity.subscriptionPlan) == 2 && mainActivity.tunnelController.state != Tunnel.State.UP) {
                    mainActivity.connect(mainActivity.pendingServer);
                    return;
                }
                return;
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                this.dialog.dismiss();
                XrayProfiles.openUrl(mainActivity, "https://t.me/example_support");
                return;
            }
            // Actions 3 to 5 pass a fixed language tag, with "auto" as the first choice, together
            // with the sheet itself to applyLanguage.
            case 3: {
                this.activity.applyLanguage("auto", this.dialog);
                return;
            }
            case 4: {
                this.activity.applyLanguage("ru", this.dialog);
                return;
            }
            case 5: {
                this.activity.applyLanguage("en", this.dialog);
                return;
            }
            case 6: {
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                this.dialog.dismiss();
                mainActivity.showPlansSheet();
                return;
            }
            case 7: {
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                this.dialog.dismiss();
                mainActivity.showAccessKeySheet();
                return;
            }
            case 8: {
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                this.dialog.dismiss();
                mainActivity.showDevicesSheet(0);
                return;
            }
            case 9: {
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                this.dialog.dismiss();
                // The status sheet is not built when the linked status is unavailable or the
                // activity is finishing or destroyed, so no window is attached to a closing
                // activity.
                if (!mainActivity.linkedStatusAvailable || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                BottomSheetDialog statusDialog = mainActivity.createSheet();
                LinearLayout content = mainActivity.sheetContent(statusDialog);
                mainActivity.addTitle(content, R.string.linked_status_title);
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                content.addView(linearLayout);
                mainActivity.addText(linearLayout, mainActivity.getString(R.string.linked_status_checking), false);
                mainActivity.addValueRow(linearLayout, mainActivity.getString(R.string.linked_status_explanation), null);
                // The add key button uses action 13, which falls to the default branch and opens
                // the key entry sheet.
                mainActivity.addSecondaryButton(content, R.string.add_key, new DialogActionListener(mainActivity, statusDialog, 13));
                // A new request id is taken before the sheet is shown; DialogDismissListener mode
                // 1 increments the same counter on dismiss, so the id captured here no longer
                // equals the counter after that.
                long requestId = mainActivity.statusRequestId.incrementAndGet();
                statusDialog.setOnDismissListener(new DialogDismissListener(mainActivity, statusDialog, 1));
                // Registered as the activity's status sheet so that dismiss listeners can check
                // whether it is still the current one.
                mainActivity.statusDialog = statusDialog;
                statusDialog.show();
                // FLAG_SECURE is added to the dialog's own window after show, when that window
                // exists, so the status content cannot be captured in screenshots.
                if (statusDialog.getWindow() != null) {
                    statusDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                // A zero token means there is no user session, so the sheet stays on its checking
                // text and no lookup is started.
                long userId = mainActivity.sessionGuard.getToken();
                if (userId != 0) {
                    // XrayTask mode 2 runs on the executor and receives the sheet, the request id,
                    // the user token and the inner layout.
                    mainActivity.executor.execute(new XrayTask(mainActivity, statusDialog, requestId, userId, linearLayout, 2));
                    return;
                }
                return;
            }
            case 10: {
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                this.dialog.dismiss();
                mainActivity.showDevicesSheet(1);
                return;
            }
            case 11: {
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                this.dialog.dismiss();
                mainActivity.showDevicesSheet(2);
                return;
            }
            case 12: {
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                this.dialog.dismiss();
                mainActivity.showAccessKeySheet();
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                this.dialog.dismiss();
                BottomSheetDialog keyDialog = mainActivity.createSheet();
                LinearLayout content = mainActivity.sheetContent(keyDialog);
                mainActivity.addTitle(content, R.string.add_key);
                EditText keyInput = new EditText(mainActivity);
                keyInput.setTypeface(mainActivity.typeface);
                keyInput.setSingleLine(true);
                keyInput.setHint(R.string.key_hint);
                // The caps-characters flag makes the keyboard offer capital letters for every
                // character typed.
                keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                keyInput.setTextColor(mainActivity.getColor(R.color.ink));
                keyInput.setHintTextColor(mainActivity.getColor(R.color.muted_ink));
                // The same 22 dp padding is used on both sides, with 10 dp above and below.
                int padding = mainActivity.dp(22);
                keyInput.setPadding(padding, mainActivity.dp(10), padding, mainActivity.dp(10));
                keyInput.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getColor(R.color.accent_green)));
                // The height is fixed at 58 dp.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainActivity.dp(58));
                layoutParams.topMargin = mainActivity.dp(8);
                content.addView(keyInput, layoutParams);
                // ClickHandler mode 0 receives both the key sheet and the input field.
                mainActivity.addSecondaryButton(content, R.string.add_key, new ClickHandler(mainActivity, keyDialog, keyInput, 0));
                keyDialog.show();
                return;
            }
        }
    }
}
