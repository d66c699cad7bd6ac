/*
 * Dismiss handler for an admin bottom sheet that clears the sheet's shared state and lifts
 * screen-capture protection. Incrementing adminGeneration makes it differ from any generation
 * value captured before the dismiss, and releasing the busy flag lets a later load begin.
 */
package app.vpn.ui;

import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

public final class CloseCleanupListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final AtomicBoolean busy;
    public final LinearLayout container;
    public final TextView statusText;
    public final BottomSheetDialog dialog;
    public final boolean keepSecure;

    public CloseCleanupListener(MainActivity activity, AtomicBoolean busy, LinearLayout container, TextView statusText, BottomSheetDialog dialog, boolean keepSecure) {
        this.activity = activity;
        this.busy = busy;
        this.container = container;
        this.statusText = statusText;
        this.dialog = dialog;
        this.keepSecure = keepSecure;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        mainActivity.adminGeneration.incrementAndGet();
        this.busy.set(false);
        this.container.removeAllViews();
        this.statusText.setText("");
        // The activity's reference is cleared only while it still points at this dialog, so a
        // newer sheet that is already registered is kept.
        if (mainActivity.adminDialog == this.dialog) {
            mainActivity.adminDialog = null;
        }
        // FLAG_SECURE stays set when keepSecure is true, and the window of a destroyed activity is
        // left alone.
        if (this.keepSecure || mainActivity.isDestroyed()) {
            return;
        }
        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
