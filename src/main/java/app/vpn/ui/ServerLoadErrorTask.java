package app.vpn.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

/**
 * A failed page of the admin users sheet (or no token to ask with): frees the loader and, while
 * the sheet is still the current one, shows the error and offers the button again.
 */
public final class ServerLoadErrorTask implements Runnable {
    public final MainActivity activity;
    public final BottomSheetDialog sheet;
    public final long generation;
    public final TextView statusView;
    public final MaterialButton moreButton;
    public final AtomicBoolean busy;
    public final Exception error;
    public final String token;

    public ServerLoadErrorTask(MainActivity activity, BottomSheetDialog sheet, long generation, TextView statusView,
                               MaterialButton moreButton, AtomicBoolean busy, Exception error, String token) {
        this.activity = activity;
        this.sheet = sheet;
        this.generation = generation;
        this.statusView = statusView;
        this.moreButton = moreButton;
        this.busy = busy;
        this.error = error;
        this.token = token;
    }

    @Override
    public final void run() {
        busy.set(false);
        if (activity.adminDialog != sheet || !sheet.isShowing() || activity.adminGeneration.get() != generation) {
            return;
        }
        statusView.setText(activity.errorMessage(error));
        moreButton.setText(2131820608);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setEnabled(true);
    }
}
