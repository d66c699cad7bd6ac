/*
 * Dispatches a bottom-sheet click by kind. Kind 0 validates an access code and restarts the
 * session sequence before connecting. Kind 1 starts a plan payment, kind 2 selects a server, and
 * any other kind records the warning as accepted and adds an exclusion entry. Owner and payload
 * are cast per branch, so callers must pass the matching types.
 */
package app.vpn.ui;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import su.welnenix.vpn.MainActivity;

public final class ClickHandler implements View.OnClickListener
{
	public final Object owner;
	public final BottomSheetDialog dialog;
	public final Object payload;
	public final int kind;

	public ClickHandler(Object owner, BottomSheetDialog dialog, Object payload, int kind)
	{
		this.kind = kind;
		this.owner = owner;
		this.dialog = dialog;
		this.payload = payload;
	}

	@Override
	public final void onClick(View v)
	{
		switch (kind)
		{
			case 0 -> {
				MainActivity mainActivity = (MainActivity) owner;
				EditText editText = (EditText) payload;
				mainActivity.getClass();
				dialog.dismiss();
				String code = editText.getText().toString().trim().toUpperCase(Locale.ROOT);
				// After trimming and uppercasing, the code must be four groups of six hex digits
				// joined by hyphens, e.g. "0A1B2C-3D4E5F-60718A-9B0C1D"; anything else only shows
				// a toast.
				if (!code.matches("[0-9A-F]{6}(?:-[0-9A-F]{6}){3}")) {
					mainActivity.showToast(mainActivity.getString(2131820880));
				} else {
					mainActivity.showToast(mainActivity.getString(2131820903));
					ValueGuard counter = mainActivity.sessionGuard;
					long requestId;
					// Start a new activation sequence and mark it pending
					synchronized (counter) {
						// The incremented token becomes this request's id and is passed to
						// ConnectTask. The gates, scheduled payment checks and pending requests
						// are cleared before the task is queued.
						requestId = counter.token += 1L;
						counter.closed = true;
					}
					mainActivity.paymentGate.release();
					mainActivity.devicePaymentGate.release();
					mainActivity.deviceDeleteGate.release();
					mainActivity.mainHandler.removeCallbacks(mainActivity.paymentCheckTask);
					mainActivity.mainHandler.removeCallbacks(mainActivity.devicePaymentCheckTask);
					mainActivity.cancelPendingRequests();
					mainActivity.executor.execute(new ConnectTask(mainActivity, code, requestId, 1));
				}
			}
			case 1 -> {
				MainActivity mainActivity = (MainActivity) owner;
				mainActivity.getClass();
				dialog.dismiss();
				String offerId = ((PlanEntry) payload).id;
				CounterGate counterGate = mainActivity.paymentGate;
				long acquire = counterGate.acquire();
				// Payment proceeds only when acquire did not return -1 and a session token exists;
				// without a token the ticket is released again.
				if (acquire != -1) {
					long token = mainActivity.sessionGuard.getToken();
					if (token == 0) {
						counterGate.tryRelease(acquire);
					} else {
						mainActivity.showToast(mainActivity.getString(2131820634));
						mainActivity.executor.execute(new ActionTask2(mainActivity, token, offerId, acquire, 2));
					}
				}
			}
			case 2 -> {
				MainActivity mainActivity = (MainActivity) owner;
				mainActivity.getClass();
				mainActivity.selectServer(((Server) payload).id, dialog);
			}
			default -> {
				ExclusionListController exclusionListController = (ExclusionListController) owner;
				exclusionListController.prefs.prefs.edit().putBoolean("shared_address_warning_accepted", true).apply();
				dialog.dismiss();
				exclusionListController.addEntry((String) payload);
			}
		}
	}

	/**
	 * Shortcut constructor for the server-select branch, fixing kind to 2.
	 */
	public ClickHandler(MainActivity owner, Server payload, BottomSheetDialog dialog)
	{
		kind = 2;
		this.owner = owner;
		this.payload = payload;
		this.dialog = dialog;
	}
}
