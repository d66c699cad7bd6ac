/*
 * Handles two kinds of click, chosen by which constructor built the listener. The first
 * constructor (mode 0) opens a bottom sheet that names a device entry. Its Next button gets an
 * ActivateClickListener carrying the new sheet and this listener's dialog, input, container and
 * button. The second constructor (mode 1) checks a typed activation key and confirms that the
 * activity still shows the same key and confirm sheets. It then takes the account gate, locks the
 * input and button, and hands the request to a PaymentDeviceRunnable on the activity's executor.
 */
package app.vpn.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class ActivationCodeClickListener implements View.OnClickListener {

    /**
     * 0 when built by the first constructor, 1 by the second; onClick switches on it, and any
     * other value would also take the mode 0 branch.
     */
    public final int mode;
    public final MainActivity activity;

    public final BottomSheetDialog dialog;

    /**
     * A plain TextView in mode 0; in mode 1 it is the TextInputEditText that onClick casts back to
     * read the key.
     */
    public final TextView input;

    /**
     * A LinearLayout in mode 0; in mode 1 a TextInputLayout, which is a LinearLayout subclass, so
     * one field serves both constructors.
     */
    public final LinearLayout container;

    /**
     * Holds the DeviceEntry in mode 0 and the confirm BottomSheetDialog in mode 1; each branch
     * casts it to the type its constructor stored.
     */
    public final Object payload;

    public final MaterialButton submitButton;

    public ActivationCodeClickListener(MainActivity activity, BottomSheetDialog dialog, TextView inputField, LinearLayout container, MaterialButton submitButton, DeviceEntry entry) {
        this.mode = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.input = inputField;
        this.container = container;
        this.submitButton = submitButton;
        this.payload = entry;
    }

    public ActivationCodeClickListener(MainActivity activity, TextInputEditText input, TextInputLayout container, BottomSheetDialog dialog, BottomSheetDialog confirmDialog, MaterialButton submitButton) {
        this.mode = 1;
        this.activity = activity;
        this.input = input;
        this.container = container;
        this.dialog = dialog;
        this.payload = confirmDialog;
        this.submitButton = submitButton;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 1: {
                MainActivity activity = this.activity;
                TextInputEditText inputField = (TextInputEditText) this.input;
                String key = XrayProfiles.formatKeyGroups(inputField.getText());
                boolean ready;
                // Accepts five groups of four characters joined by hyphens, 24 characters in all,
                // drawn from digits 2-9 and capital letters without I, L, O and U; for example
                // "ABCD-2345-WXYZ-6789-KMNP" passes, while a key containing 0 or O fails.
                if (key != null && key.matches("[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}(?:-[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}){4}")) {
                    ready = true;
                } else {
                    ready = false;
                }
                TextInputLayout inputLayout = (TextInputLayout) this.container;
                if (!ready) {
                    inputLayout.setError(activity.getString(R.string.activation_key_invalid));
                    return;
                }
                BottomSheetDialog previousDialog = this.dialog;
                // Ignores clicks from a listener whose key sheet the activity has since replaced;
                // nothing is shown to the user in that case.
                if (activity.keyDialog != previousDialog) {
                    return;
                }
                BottomSheetDialog nextDialog = (BottomSheetDialog) this.payload;
                // Both sheets must still be the activity's current ones and both must be showing,
                // otherwise the click is dropped silently.
                if (activity.keyConfirmDialog != nextDialog || !previousDialog.isShowing() || !nextDialog.isShowing()) {
                    return;
                }
                CounterGate accountGate = activity.accountGate;
                // A zero id means the gate could not be taken, so the user is told another
                // transition is running and no request starts.
                long paymentRequestId = accountGate.acquire();
                if (paymentRequestId == 0L) {
                    inputLayout.setError(activity.getString(R.string.admin_transition_running));
                    return;
                }
                long accountId = activity.sessionGuard.getToken();
                if (accountId == 0L) {
                    // Gives the gate back with the same id it was taken with, so a missing session
                    // does not leave the gate held for later attempts.
                    accountGate.tryRelease(paymentRequestId);
                    return;
                }
                // The field and button are disabled before the work is queued so a second tap
                // cannot start another request; both widgets travel with the runnable.
                inputField.setEnabled(false);
                MaterialButton submitButton = this.submitButton;
                submitButton.setEnabled(false);
                submitButton.setText(R.string.loading);
                activity.executor.execute(new PaymentDeviceRunnable(activity, key, accountId, previousDialog, nextDialog, paymentRequestId, inputField, submitButton, inputLayout));
            } break;
            default: {
                MainActivity activity = this.activity;
                BottomSheetDialog dialog = activity.createSheet();
                LinearLayout container = activity.sheetContent(dialog);
                activity.addTitle(container, R.string.activation_code_title);
                Object[] args = new Object[1];
                DeviceEntry entry = (DeviceEntry) this.payload;
                args[0] = entry.name;
                activity.addText(container, activity.getString(R.string.activation_code_message, args), false);
                // The Next button's listener receives the new sheet together with the sheet,
                // input, container and button this listener was built with.
                activity.addButton(container, R.string.next, null).setOnClickListener(new ActivateClickListener(activity, dialog, this.dialog, this.input, this.container, this.submitButton, entry));
                dialog.show();
            } break;
        }
    }
}
