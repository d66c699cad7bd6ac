/*
 * Completes gated actions once their background work returns, with kind fixed by the constructor
 * used. The fields change meaning by kind. dialog holds a BottomSheetDialog, CounterGate or
 * checkout URL; view holds a dialog, LinearLayout, cleanup Runnable or self URL; tag holds a
 * token, device, payment method or code. Kind 0 closes a checkout, kind 1 fills the status
 * dialog's profile section, kind 2 reports and schedules cleanup, and kind 3 opens a checkout URL.
 * Each kind first checks that its request and session are still current.
 */
package app.vpn.ui;

import android.content.ActivityNotFoundException;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

/** Suites d'actions de paiement et de profil exécutées sur le thread UI. */
public final class UiActionTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final Object dialog;
    public final Object view;
    public final String tag;
    public final long requestId;
    public final long sessionId;

    public UiActionTask(MainActivity activity, BottomSheetDialog dialog, long requestId, long sessionId, LinearLayout layout, String device) {
        kind = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.view = layout;
        this.tag = device;
    }

    public UiActionTask(MainActivity activity, CounterGate gate, long requestId, long sessionId, String paymentMethod, Runnable r) {
        kind = 2;
        this.activity = activity;
        this.dialog = gate;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.tag = paymentMethod;
        this.view = r;
    }

    public UiActionTask(MainActivity activity, BottomSheetDialog checkout, BottomSheetDialog choicePlan, long requestId, long sessionId, String redirect) {
        kind = 0;
        this.activity = activity;
        this.dialog = checkout;
        this.view = choicePlan;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.tag = redirect;
    }

    public UiActionTask(MainActivity activity, long requestId, long sessionId, String code, String checkoutUrl, String selfUrl) {
        kind = 3;
        this.activity = activity;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.tag = code;
        this.dialog = checkoutUrl;
        this.view = selfUrl;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                BottomSheetDialog keyDialog = (BottomSheetDialog) this.dialog;
                BottomSheetDialog checkoutDialog = (BottomSheetDialog) this.view;
                CounterGate gate = this.activity.accountGate;
                long requestId = this.requestId;
                // tryRelease is evaluated before the other conditions, so it runs on every call.
                // redirected also needs both sheets to still be the activity's key and confirm
                // dialogs, and both showing.
                boolean redirected = gate.tryRelease(requestId) && this.activity.keyDialog == keyDialog && this.activity.keyConfirmDialog == checkoutDialog && keyDialog.isShowing() && checkoutDialog.isShowing();
                ValueGuard guard = this.activity.sessionGuard;
                long sessionId = this.sessionId;
                // State is cleared only for the session and token this checkout started under, and
                // the dialogs close only when redirected.
                if (guard.matches(sessionId) && this.activity.isCurrentToken(this.tag)) {
                    if (redirected) {
                        checkoutDialog.dismiss();
                        keyDialog.dismiss();
                    }
                    activity.pendingCheckout = null;
                    if (this.activity.resumed && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                        this.activity.refreshStatus();
                    }
                    else {
                        this.activity.refreshStatus();
                    }
                    this.activity.sessionModel.publishSession(null, false, true);
                    // The toast and account reload are skipped once the activity is paused,
                    // finishing or destroyed.
                    if (this.activity.resumed && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                        if (redirected) {
                            this.activity.showMessage(this.activity.getString(R.string.toast_checkout_redirected));
                        }
                        this.activity.reloadAccount();
                    }
                }
                return;
            }
            case 1: {
				if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                MainActivity activity = this.activity;
                BottomSheetDialog dialog = (BottomSheetDialog) this.dialog;
                long requestId = this.requestId;
                long sessionId = this.sessionId;
                String device = (String) this.tag;

                // Stale results are dropped: the status dialog must be the same instance and still
                // showing, with matching status request id and session.
                if (activity.statusDialog != dialog
                    || !dialog.isShowing()
                    || activity.statusRequestId.get() != requestId || !activity.sessionGuard.matches(sessionId)) {
                    return;
                }
                LinearLayout layout = (LinearLayout) this.view;

                // Cleared before rebuilding, so a repeated run does not duplicate rows.
                layout.removeAllViews();
                activity.addText(
                    layout,
                    activity.getString(R.string.profile),
                    false
                );
				// Without a device the value is a dash with no click listener.
				activity.addValueRow(
					layout,
					device == null ? "—" : device,
					device == null ? null : new ClickActionListener(activity, device, 0)
				);
				}
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                CounterGate gate = (CounterGate) this.dialog;
                long requestId = this.requestId;
                long sessionId = this.sessionId;
                String alert = (String) this.tag;
                Runnable cleanup = (Runnable) this.view;
                // tryRelease is evaluated first and so runs every time. The message, the cleanup
                // 2800ms later and the UI refresh follow only for a valid session on a live
                // activity.
                if (gate.tryRelease(requestId) && !(!activity.isSessionValid(sessionId, alert) || !activity.resumed || activity.isFinishing() || activity.isDestroyed())) {
                    activity.showMessage("");
                    activity.mainHandler.postDelayed(cleanup, 2800L);
                    activity.refreshUi();
                }
                return;
            }
            default: {
                // Same order as kind 2, against paymentGate, with the code checked through
                // isSessionValid.
                if (this.activity.paymentGate.tryRelease(this.requestId) && this.activity.resumed && !this.activity.isFinishing() && !this.activity.isDestroyed() && this.activity.isSessionValid(this.sessionId, this.tag)) {
                    this.activity.showMessage("");
                    String checkoutUrl2 = (String) this.dialog;
                    // The checkout URL is validated against the self URL before it is opened.
                    XrayProfiles.validateCheckoutUrl(checkoutUrl2, (String) this.view);
                    try {
                        this.activity.startActivity(XrayProfiles.buildCustomTabIntent(checkoutUrl2));
                    }
                    catch (ActivityNotFoundException ignored) {
                        // When no app can handle the custom tab intent, a long error toast is
                        // shown.
                        Toast.makeText(this.activity, R.string.error_checkout, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
        }
    }
}
