/*
 * On dismissal of a bottom sheet, clears its text input. If that sheet is still the activity's
 * active dialog, it also releases the dialog guard and clears activeDialog.
 */
package app.vpn.ui;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import su.welnenix.vpn.MainActivity;

public final class ServerDialogDismissListener
        implements DialogInterface.OnDismissListener {

    public final MainActivity activity;
    public final TextInputEditText input;
    public final BottomSheetDialog pending;

    public ServerDialogDismissListener(MainActivity activity2, TextInputEditText input2, BottomSheetDialog pending2) {
        super();
        this.activity = activity2;
        this.input = input2;
        this.pending = pending2;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        MainActivity activity2 = activity;
        TextInputEditText input = this.input;
        BottomSheetDialog pending = this.pending;
        activity2.getClass();
        input.setText("");
        // The identity check keeps a late dismiss of an older sheet from releasing the guard or
        // clearing a newer active dialog.
        if (activity2.activeDialog == pending) {
            activity2.dialogGuard.release();
            activity2.activeDialog = null;
        }
    }
}
