/*
 * Applies results on the main thread. Kind 0 finishes an access-key redemption: it either treats a
 * stale token as a device change, or applies admin access or a plan extension. Kind 1 reports a
 * failed app-list load while the picker dialog is open.
 */
package app.vpn.ui;

import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.Collections;

import su.welnenix.vpn.MainActivity;

public final class ResultTask implements Runnable
{
	public final Object owner;
	public final Object button;
	public final BottomSheetDialog dialog;
	public final Object container;
	public final int kind;

	/**
	 * Kind 0 constructor: button holds the access token used for the request, and container the
	 * redemption result.
	 */
	public ResultTask(MainActivity owner, String button, BottomSheetDialog dialog, IdStamp container)
	{
		kind = 0;
		this.owner = owner;
		this.button = button;
		this.dialog = dialog;
		this.container = container;
	}

	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0 -> {
				MainActivity mainActivity = (MainActivity) owner;
				String deviceId = (String) button;
				BottomSheetDialog appDialog = dialog;
				IdStamp idStamp = (IdStamp) container;
				mainActivity.submitting.set(false);
				// When isCurrentToken rejects the token the request used, the result is not
				// applied; the dialog is dismissed and handleDeviceChanged runs instead.
				if (!mainActivity.isCurrentToken(deviceId)) {
					if (mainActivity.resumed && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
						if (appDialog.isShowing()) {
							appDialog.dismiss();
						}
						mainActivity.handleDeviceChanged();
					}
				} else if (mainActivity.resumed && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
					if (appDialog.isShowing()) {
						appDialog.dismiss();
					}
					// An index of 2 takes the admin path: the marker preference is stored, and the
					// admin gate's token is advanced and held before the admin views refresh.
					if (idStamp.index == 2) {
						mainActivity.prefs.edit().putBoolean("admin_access_marker", true).apply();
						CounterGate counterGate = mainActivity.adminGate;
						counterGate.token++;
						counterGate.held = true;
						mainActivity.refreshAdminViews();
						mainActivity.showToast(mainActivity.getString(2131820584));
					} else {
						long stamp = idStamp.stamp;
						PromotionState promotionState = (PromotionState) mainActivity.sessionModel.state;
						SubscriptionPlan plan = promotionState.plan;
						// The plan counts as provisional when none existed or the state is already
						// provisional; this flag is stored and published with the new plan.
						boolean provisional = (plan == null || promotionState.provisional) ? true : false;
						// A stamp of zero or less throws before any state changes. A positive
						// stamp either builds a fresh plan or copies the existing one with the new
						// stamp and "plus".
						if (stamp <= 0) {
							throw new IllegalArgumentException("invalid_promotion_activation");
						}
						if (plan == null) {
							plan = new SubscriptionPlan(stamp, Collections.emptyList());
						} else {
							plan = new SubscriptionPlan(true, stamp, plan.trial, plan.message, "plus", plan.servers, plan.paymentProviders, plan.restricted, plan.devicePlan);
						}
						mainActivity.subscriptionPlan = plan;
						mainActivity.planUnconfirmed = provisional;
						mainActivity.sessionModel.publishSession(plan, provisional, true);
						mainActivity.showToast(mainActivity.getString(2131820579, mainActivity.formatDuration(stamp)));
						mainActivity.refreshUi();
					}
				}
			}
			default -> {
				ExclusionListController exclusionListController = (ExclusionListController) owner;
				exclusionListController.getClass();
				if (dialog.isShowing()) {
					((MaterialButton) button).setEnabled(true);
					exclusionListController.showMessage((LinearLayout) container, 2131820920);
				}
			}
		}
	}

	public ResultTask(ExclusionListController owner, BottomSheetDialog dialog, MaterialButton button, LinearLayout container)
	{
		kind = 1;
		this.owner = owner;
		this.dialog = dialog;
		this.button = button;
		this.container = container;
	}
}
