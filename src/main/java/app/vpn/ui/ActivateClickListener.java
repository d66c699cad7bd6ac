/*
 * Handles a click on a device's delete action. It closes the dialog and claims the device-delete
 * gate. When a session token exists, it starts a DeleteDeviceTask on the executor, passing the
 * gate ticket and the token.
 */
package app.vpn.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import su.welnenix.vpn.MainActivity;

public final class ActivateClickListener implements View.OnClickListener
{
	public final MainActivity owner;
	public final BottomSheetDialog dialog;
	public final BottomSheetDialog confirmDialog;
	public final TextView statusView;
	public final LinearLayout container;
	public final MaterialButton button;
	public final DeviceEntry entry;

	public ActivateClickListener(MainActivity owner, BottomSheetDialog dialog, BottomSheetDialog confirmDialog, TextView statusView, LinearLayout container, MaterialButton button, DeviceEntry entry)
	{
		this.owner = owner;
		this.dialog = dialog;
		this.confirmDialog = confirmDialog;
		this.statusView = statusView;
		this.container = container;
		this.button = button;
		this.entry = entry;
	}

	@Override
	public final void onClick(View v)
	{
		MainActivity mainActivity = this.owner;
		mainActivity.getClass();
		dialog.dismiss();
		String deviceId = entry.id;
		CounterGate counterGate = mainActivity.deviceDeleteGate;
		long acquire = counterGate.acquire();
		// Work goes ahead only for a nonzero ticket. If the session token is zero, the ticket just
		// taken is handed back through tryRelease and nothing runs.
		if (acquire != 0) {
			long token = mainActivity.sessionGuard.getToken();
			if (token == 0) {
				counterGate.tryRelease(acquire);
			} else {
				TextView textView = this.statusView;
				// The status text is set here on the main thread, before the background delete is
				// queued.
				textView.setText(2131820664);
				mainActivity.executor.execute(new DeleteDeviceTask(mainActivity, deviceId, confirmDialog, acquire, token, textView, container, button));
			}
		}
	}
}
