/*
 * Click handler that reruns the admin users page load with the sheet, generation, views and shared
 * state it was built with.
 */
package app.vpn.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

/**
 * Passes its captured state to loadAdminUsersPage. Every tap uses the same busy flag and loaded
 * count, so each run sees what earlier runs left.
 */
public final class RetestClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    /**
     * Generation captured when the listener was built; it does not follow later increments, so a
     * click after the sheet's generation has moved on passes the old value.
     */
    public final long generation;
    public final LinearLayout layout;
    public final TextView statusText;
    public final MaterialButton button;
    public final AtomicBoolean busy;
    /**
     * One-element array, so the count can be changed in place and every holder of the same array
     * sees the new value.
     */
    public final int[] loaded;

    public RetestClickListener(MainActivity activity, BottomSheetDialog dialog, long generation, LinearLayout layout, TextView statusText, MaterialButton button, AtomicBoolean busy, int[] loaded) {
        this.activity = activity;
        this.dialog = dialog;
        this.generation = generation;
        this.layout = layout;
        this.statusText = statusText;
        this.button = button;
        this.busy = busy;
        this.loaded = loaded;
    }

    @Override
    public final void onClick(View view) {
        this.activity.loadAdminUsersPage(this.dialog, this.generation, this.layout, this.statusText, this.button, this.busy, this.loaded);
    }
}
