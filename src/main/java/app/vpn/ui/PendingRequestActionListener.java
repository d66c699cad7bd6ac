package app.vpn.ui;

import android.view.View;

import su.welnenix.vpn.MainActivity;

/** Approves (kind 0) or rejects (other kinds) a pending card payment of the admin dashboard. */
public final class PendingRequestActionListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AdminCardPayment payment;
    public final int kind;

    public PendingRequestActionListener(MainActivity activity, AdminCardPayment payment, int kind) {
        this.activity = activity;
        this.payment = payment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        view.setEnabled(false);
        activity.executor.execute(new ActionTask(activity, payment.id, kind == 0 ? "approve" : "reject", 0));
    }
}
