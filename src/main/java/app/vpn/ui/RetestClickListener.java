package app.vpn.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

/**
 * Passes its captured state to runRetest. Every tap uses the same running flag and results array,
 * so each run sees what earlier runs left.
 */
public final class RetestClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final long startTime;
    public final LinearLayout layout;
    public final TextView statusText;
    public final MaterialButton button;
    public final AtomicBoolean running;
    public final int[] results;

    public RetestClickListener(MainActivity activity, BottomSheetDialog dialog, long startTime, LinearLayout layout, TextView statusText, MaterialButton button, AtomicBoolean running, int[] results) {
        this.activity = activity;
        this.dialog = dialog;
        this.startTime = startTime;
        this.layout = layout;
        this.statusText = statusText;
        this.button = button;
        this.running = running;
        this.results = results;
    }

    @Override
    public final void onClick(View view) {
        int marker = MainActivity.initMarker;
        this.activity.loadAdminUsersPage(this.dialog, this.startTime, this.layout, this.statusText, this.button, this.running, this.results);
    }
}
