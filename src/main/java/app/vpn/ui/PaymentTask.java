/*
 * Runs payment follow-up work on MainActivity in one of three modes, keeping values of different
 * types in generic fields whose meaning depends on the mode. Mode 0 comes from the first
 * constructor and applies a completed invoice. It checks the product, releases the payment gate,
 * and while the session still matches either extends the subscription or reports a device pack.
 * The other modes come from the second constructor and change a sheet only while isSheetCurrent
 * accepts it. Mode 1 adds a result row and a duration line; any other mode restores a button and
 * shows an error message.
 */
package app.vpn.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.Collections;
import java.util.List;

import su.welnenix.vpn.MainActivity;

public final class PaymentTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * Mode 0: the InvoiceStatus; other modes: the BottomSheetDialog checked by isSheetCurrent.
     */
    public final Object primary;
    /**
     * Mode 0: the CounterGate; other modes: a MaterialButton.
     */
    public final Object secondary;
    public final long primaryId;
    public final long secondaryId;
    public final String label;
    /**
     * Mode 0: the refresh tag string; other modes: the LinearLayout or TextView that is written
     * to.
     */
    public final Object tertiary;
    /**
     * Mode 0: the refresh key string; mode 1: a BitTree; other modes: an Exception.
     */
    public final Object quaternary;

    public PaymentTask(MainActivity activity, InvoiceStatus invoiceStatus, CounterGate counterGate, long invoiceElapsedRealtime, long paymentSequence, String invoiceId, String refreshTag, String refreshKey) {
        this.mode = 0;
        this.activity = activity;
        this.primary = invoiceStatus;
        this.secondary = counterGate;
        this.primaryId = invoiceElapsedRealtime;
        this.secondaryId = paymentSequence;
        this.label = invoiceId;
        this.tertiary = refreshTag;
        this.quaternary = refreshKey;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                InvoiceStatus status = (InvoiceStatus) this.primary;
                CounterGate gate = (CounterGate) this.secondary;
                long elapsed = this.primaryId;
                long seq = this.secondaryId;
                String invoiceId = this.label;
                String refreshTag = (String) this.tertiary;
                String refreshKey = (String) this.quaternary;
                activity.getClass();
                String productId = status.productId;
                int kind;
                // Only the two product ids are accepted; any other id throws before the gate is
                // touched.
                if ("subscription".equals(productId)) {
                    kind = 1;
                } else {
                    if (!"device_pack_5".equals(productId)) {
                        throw new IllegalArgumentException("payment_product_invalid");
                    }
                    kind = 2;
                }
                // The gate is released before the session check, so it is released even when the
                // session no longer matches.
                boolean balanceUpdated = gate.tryRelease(elapsed);
                if (activity.isSessionValid(seq, invoiceId)) {
                    activity.clearPendingPayment(refreshKey, refreshTag);
                    if (kind == 1) {
                        PromotionState promo = (PromotionState) activity.sessionModel.state;
                        SubscriptionPlan current = promo.plan;
                        // A refresh is forced when there was no plan or the current plan is
                        // provisional.
                        boolean forceRefreshIntent = current == null || promo.provisional;
                        long newValidUntil = status.expiresAt;
                        if (newValidUntil <= 0) {
                            throw new IllegalArgumentException("invalid_subscription_expiry");
                        }
                        // With no plan, a minimal one is built from the new expiry. Otherwise the
                        // plan is copied with the first flag set to true and the tier set to
                        // "plus", keeping the later expiry. For example, a current expiry of 5000
                        // and an invoice expiry of 4000 keep 5000, so a payment never shortens the
                        // plan.
                        SubscriptionPlan nextPlan = current == null ? new SubscriptionPlan(newValidUntil, (List) Collections.emptyList()) :
                                new SubscriptionPlan(true, Math.max(current.expiresAt, newValidUntil), current.trial, current.message, "plus", current.servers,
                                        current.paymentProviders, current.restricted, current.devicePlan);
                        activity.subscriptionPlan = nextPlan;
                        activity.planUnconfirmed = forceRefreshIntent;
                        activity.sessionModel.publishSession(nextPlan, forceRefreshIntent, true);
                    }
                    // The message and UI refresh happen only when the gate release returned true
                    // and the activity is resumed and neither finishing nor destroyed.
                    if (balanceUpdated && activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.showMessage(kind == 2 ? activity.getString(2131820646) : "");
                        activity.refreshUi();
                        if (kind == 2) {
                            // For a device pack the account reloads, and an open devices sheet is
                            // dismissed and reopened at page 0.
                            activity.reloadAccount();
                            BottomSheetDialog purchase = activity.devicesSheet;
                            if (purchase != null && purchase.isShowing()) {
                                purchase.dismiss();
                                activity.showDevicesSheet(0);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                BottomSheetDialog dialog = (BottomSheetDialog) this.primary;
                long seq = this.secondaryId;
                String invoiceId = this.label;
                MainActivity activity = this.activity;
                // Stale sheets are ignored: the dialog, time, sequence and invoice id must all
                // still be current.
                if (activity.isSheetCurrent(dialog, this.primaryId, seq, invoiceId)) {
                    ((MaterialButton) this.secondary).setVisibility(8);
                    BitTree servers = (BitTree) this.quaternary;
                    // The BitTree's child is used as the row label, and its bits are formatted as
                    // the duration line.
                    String region = (String) servers.child;
                    activity.addValueRow(
                            (LinearLayout) this.tertiary,
                            region,
                            new RowAction(activity, 1, servers));
                    Object[] args = new Object[1];
                    args[0] = activity.formatDuration(servers.bits);
                    activity.addText((LinearLayout) this.tertiary, activity.getString(2131820655, args), false);
                    return;
                }
                return;
            }
            default: {
                BottomSheetDialog dialog = (BottomSheetDialog) this.primary;
                long seq = this.secondaryId;
                String invoiceId = this.label;
                MainActivity activity = this.activity;
                if (activity.isSheetCurrent(dialog, this.primaryId, seq, invoiceId)) {
                    MaterialButton button = (MaterialButton) this.secondary;
                    // The button is enabled again with new text, and the error's message goes into
                    // the status view.
                    button.setEnabled(true);
                    button.setText(2131820652);
                    Exception error = (Exception) this.quaternary;
                    String failMessage = activity.errorMessage(error);
                    ((TextView) this.tertiary).setText(failMessage);
                    return;
                }
                return;
            }
        }
    }

    public PaymentTask(MainActivity activity, BottomSheetDialog dialog, long elapsed, long seq, String invoiceId, MaterialButton button, View servers, Object servers2, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.primary = dialog;
        this.primaryId = elapsed;
        this.secondaryId = seq;
        this.label = invoiceId;
        this.secondary = button;
        this.tertiary = servers;
        this.quaternary = servers2;
    }
}
