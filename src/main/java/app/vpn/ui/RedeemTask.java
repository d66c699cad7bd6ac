/*
 * Runs one of three steps, chosen by the constructor used. Kind 1 redeems an access key on a
 * worker, then posts a ResultTask on success or a kind 0 RedeemTask on failure. Kind 0 runs on the
 * main thread and clears the submitting flag. If the activity is still active, it also re-enables
 * the controls and shows an error chosen from the exception. Kind 2 loads launchable apps for the
 * exclusion picker on a worker, then posts a kind 0 ListRenderer or a kind 1 ResultTask. Field
 * meanings depend on kind.
 */
package app.vpn.ui;

import android.os.Handler;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import su.welnenix.vpn.MainActivity;

public final class RedeemTask implements Runnable
{
	public final Object owner;
	public final Object param1;
	public final BottomSheetDialog dialog;
	public final MaterialButton button;
	public final Object inputLayout;
	public final Object error;
	public final int kind;

	/**
	 * Kind 2 constructor: param1 is the shared items list, inputLayout the renderer to run after
	 * loading, and error the list container for a failure message.
	 */
	public RedeemTask(ExclusionListController owner, BottomSheetDialog dialog, ArrayList param1, MaterialButton button, ListRenderer inputLayout, LinearLayout error)
	{
		kind = 2;
		this.owner = owner;
		this.dialog = dialog;
		this.param1 = param1;
		this.button = button;
		this.inputLayout = inputLayout;
		this.error = error;
	}

	@Override
	public final void run()
	{
		String code;
		switch (kind)
		{
			case 0 -> {
				MainActivity mainActivity = (MainActivity) owner;
				// Cleared before the activity check, so the flag is reset even when the controls
				// are left untouched.
				mainActivity.submitting.set(false);
				// The button, field and dialog cancellation are restored only while the activity
				// is resumed and neither finishing nor destroyed.
				if (mainActivity.resumed && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
					mainActivity.actionButton.setEnabled(true);
					((TextInputEditText) param1).setEnabled(true);
					BottomSheetDialog appDialog = dialog;
					appDialog.setCancelable(true);
					appDialog.setCanceledOnTouchOutside(true);
					MaterialButton materialButton = button;
					materialButton.setEnabled(true);
					materialButton.setText(2131820573);
					// This default message stays unless the error is an ApiException with a
					// listed code. Each pair of codes maps to one message, and unknown codes keep
					// the default.
					String string = mainActivity.getString(2131820897);
					Exception exc = (Exception) error;
					if (exc instanceof ApiException) {
						code = ((ApiException) exc).message;
						if ("access_key_invalid".equals(code) || "promotion_invalid".equals(code)) {
							string = mainActivity.getString(2131820575);
						} else if ("promotion_already_redeemed".equals(code) || "subscription_code_used".equals(code)) {
							string = mainActivity.getString(2131820581);
						} else if ("payment_verification_unavailable".equals(code) || "payment_unavailable".equals(code)) {
							string = mainActivity.getString(2131820577);
						} else if ("access_key_rate_limited".equals(code) || "promotion_rate_limited".equals(code)) {
							string = mainActivity.getString(2131820578);
						} else if ("network_unavailable".equals(code)) {
							string = mainActivity.getString(2131820854);
						}
					}
					((TextInputLayout) inputLayout).setError(string);
				}
			}
			case 1 -> {
				String accessKey = (String) error;
				BottomSheetDialog appDialog = dialog;
				MainActivity mainActivity = (MainActivity) owner;
				Handler mainHandler = mainActivity.mainHandler;
				try {
					String token = mainActivity.requireAccessToken();
					// The access token is read once and used both for the request and for the result,
					// which compares it with the current token.
					mainHandler.post(new ResultTask(mainActivity, token, appDialog, mainActivity.api.redeemAccessKey(token, mainActivity.identityStore.getInstallId(), accessKey)));
				} catch (Exception e) {
					// Any failure, including one while reading the token, is posted back as
					// kind 0 to re-enable the controls and show a message.
					mainHandler.post(new RedeemTask(mainActivity, (TextInputEditText) param1, appDialog, button, (TextInputLayout) inputLayout, e));
				}
			}
			default -> {
				BottomSheetDialog appDialog = dialog;
				ArrayList arrayList = (ArrayList) param1;
				MaterialButton materialButton = button;
				ListRenderer listRenderer = (ListRenderer) inputLayout;
				ExclusionListController exclusionListController = (ExclusionListController) owner;
				Handler handler = exclusionListController.mainHandler;
				try {
					// getLaunchableApps runs here on the worker. The list is handed to a main-thread task
					// that copies it into items.
					handler.post(new ListRenderer(appDialog, arrayList, exclusionListController.listener.getLaunchableApps(), materialButton, listRenderer));
				} catch (RuntimeException unused) {
					handler.post(new ResultTask(exclusionListController, appDialog, materialButton, (LinearLayout) error));
				}
			}
		}
	}

	/**
	 * Kind 0 constructor, used for the failure path of kind 1; error is the caught exception.
	 */
	public RedeemTask(MainActivity owner, TextInputEditText param1, BottomSheetDialog dialog, MaterialButton button, TextInputLayout inputLayout, Exception error)
	{
		kind = 0;
		this.owner = owner;
		this.param1 = param1;
		this.dialog = dialog;
		this.button = button;
		this.inputLayout = inputLayout;
		this.error = error;
	}

	/**
	 * Kind 1 constructor: the access key is stored in error and the text field in param1, and the
	 * kind 1 branch reads them back from those fields.
	 */
	public RedeemTask(MainActivity owner, String param1, BottomSheetDialog dialog, TextInputEditText container, MaterialButton button, TextInputLayout inputLayout)
	{
		kind = 1;
		this.owner = owner;
		this.error = param1;
		this.dialog = dialog;
		this.param1 = container;
		this.button = button;
		this.inputLayout = inputLayout;
	}
}
