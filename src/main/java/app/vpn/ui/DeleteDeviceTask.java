/*
 * Deletes a device in two stages. Kind 0 runs on a worker: it checks the id format, sends a DELETE
 * request, then posts either a kind 1 copy of itself or a StatusUpdateRunnable to the main
 * handler. Kind 1 runs on the main thread and reloads the device list if the activity accepts the
 * removal for this ticket and session.
 */
package app.vpn.ui;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import su.welnenix.vpn.MainActivity;

public final class DeleteDeviceTask implements Runnable
{
	public final MainActivity owner;
	public final String key;
	public final BottomSheetDialog dialog;
	public final long ticket;
	public final long sessionId;
	public final TextView statusView;
	public final LinearLayout container;
	public final MaterialButton button;
	public final int kind;

	/**
	 * Worker-stage constructor; key holds the device id to delete.
	 */
	public DeleteDeviceTask(MainActivity owner, String key, BottomSheetDialog dialog, long ticket, long sessionId, TextView statusView, LinearLayout container, MaterialButton button)
	{
		kind = 0;
		this.owner = owner;
		this.key = key;
		this.dialog = dialog;
		this.ticket = ticket;
		this.sessionId = sessionId;
		this.statusView = statusView;
		this.container = container;
		this.button = button;
	}

	/**
	 * Main-thread stage constructor; here key holds the access token rather than a device id.
	 */
	public DeleteDeviceTask(MainActivity owner, BottomSheetDialog dialog, long ticket, long sessionId, String key, TextView statusView, LinearLayout container, MaterialButton button)
	{
		kind = 1;
		this.owner = owner;
		this.dialog = dialog;
		this.ticket = ticket;
		this.sessionId = sessionId;
		this.key = key;
		this.statusView = statusView;
		this.container = container;
		this.button = button;
	}

	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0 -> {
				BottomSheetDialog appDialog = dialog;
				long ticket = this.ticket;
				long sessionId = this.sessionId;
				TextView textView = statusView;
				LinearLayout linearLayout = container;
				MaterialButton materialButton = button;
				MainActivity mainActivity = owner;
				Handler mainHandler = mainActivity.mainHandler;
				// Starts as null, so a failure while reading the access token still posts a status
				// update, with a null token.
				String token = null;
				try {
					token = mainActivity.requireAccessToken();
					ApiClient apiClient = mainActivity.api;
					apiClient.getClass();
					String deviceKey = key;
					// Ids must be "dev_" followed by exactly 20 lowercase hex digits. Any other
					// value fails locally with device_not_found, so no request is sent and the
					// catch below posts the status update.
					if (!deviceKey.matches("dev_[0-9a-f]{20}")) {
						throw new ApiException("device_not_found", 0);
					}
					apiClient.sendRequest("DELETE", "/v1/devices/".concat(deviceKey), token, null, null);
					// The token read above is carried to the success task in its key field.
					mainHandler.post(new DeleteDeviceTask(mainActivity, appDialog, ticket, sessionId, token, textView, linearLayout, materialButton));
				} catch (Exception e) {
					mainHandler.post(new StatusUpdateRunnable(mainActivity, appDialog, ticket, sessionId, token, textView, e, 0));
				}
			}
			default -> {
				MainActivity mainActivity = owner;
				BottomSheetDialog appDialog = dialog;
				// finishDeviceRemoval receives the ticket and session id captured at click time;
				// the list is rebuilt only when it returns true.
				if (mainActivity.finishDeviceRemoval(appDialog, ticket, sessionId, key)) {
					mainActivity.reloadDeviceList(appDialog, statusView, container, button);
				}
			}
		}
	}
}
