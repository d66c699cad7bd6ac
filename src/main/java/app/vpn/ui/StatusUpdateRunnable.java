package app.vpn.ui;

import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import su.welnenix.vpn.MainActivity;

/**
 * Shows a probe error in the status view, but only if the activity still treats this dialog, value
 * pair and host as current.
 */
public final class StatusUpdateRunnable implements Runnable {

	/** Which branch {@link #run} takes; both currently do the same work. */
	public final int mode;
	public final MainActivity activity;
	/** The dialog handed to the activity's staleness check. */
	public final BottomSheetDialog dialog;
	public final long        firstValue;
	public final long        secondValue;
	public final String      host;
	public final TextView    statusView;
	public final Exception   error;

	public StatusUpdateRunnable(MainActivity activity, BottomSheetDialog dialog, long firstValue, long secondValue, String host, TextView statusView, Exception error, int mode) {
		this.mode       = mode;
		this.activity   = activity;
		this.dialog     = dialog;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.host       = host;
		this.statusView = statusView;
		this.error      = error;
	}

	@Override
	public final void run() {
		// The error text is only shown while the activity still considers this result current.
		switch (mode) {
			case 0:
				// A result that is no longer current is dropped here, so it cannot overwrite a
				// newer status.
				if (activity.isProbeCurrent(dialog, firstValue, secondValue, host)) {
					statusView.setText(activity.errorMessage(error));
				}
				break;
			default:
				if (activity.isProbeCurrent(dialog, firstValue, secondValue, host)) {
					statusView.setText(activity.errorMessage(error));
				}
		}
	}

}
