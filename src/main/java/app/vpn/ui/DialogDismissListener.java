/*
 * Dismiss handler that changes statusRequestId when a status sheet closes. Mode 0 acts only when
 * the closing dialog is still the activity's status sheet: it increments the id, stops the status
 * poller, closes any open detail sheet and clears the reference. Mode 1 always increments the id
 * and clears the reference only for the current sheet.
 */
package app.vpn.ui;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import su.welnenix.vpn.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;

    public DialogDismissListener(MainActivity mainActivity, BottomSheetDialog appDialog, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.dialog = appDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // A stale sheet that closes after a newer one was registered leaves the newer
                // sheet's poller and request id untouched.
                if (mainActivity.statusDialog == this.dialog) {
                    mainActivity.statusRequestId.incrementAndGet();
                    mainActivity.mainHandler.removeCallbacks(mainActivity.statusPoller);
                    BottomSheetDialog detailDialog = mainActivity.statusDetailDialog;
                    if (detailDialog != null) {
                        detailDialog.dismiss();
                    }
                    mainActivity.statusDialog = null;
                    return;
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                // The id is bumped before the ownership check, so ids captured for this sheet stop
                // matching whether or not it is still current.
                mainActivity.statusRequestId.incrementAndGet();
                if (mainActivity.statusDialog == this.dialog) {
                    mainActivity.statusDialog = null;
                    return;
                }
                return;
            }
        }
    }
}
