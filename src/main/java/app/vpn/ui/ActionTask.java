/*
 * Runs one deferred action chosen by kind, casting owner and the two parameters to what that
 * branch expects. Kind 0 sends a card payment request on the calling thread and posts its outcome
 * to the main handler. Kinds 1 to 3 apply results on the main thread or forward them there.
 */
package app.vpn.ui;

import android.os.Handler;
import android.widget.TextView;

import java.util.ArrayList;

import su.welnenix.vpn.MainActivity;

public final class ActionTask implements Runnable
{
	public final Object owner;
	public final Object param1;
	public final Object param2;
	public final int kind;

	public ActionTask(Object owner, Object param1, Object param2, int kind)
	{
		this.kind = kind;
		this.owner = owner;
		this.param1 = param1;
		this.param2 = param2;
	}

	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0 -> {
				MainActivity mainActivity = (MainActivity) owner;
				String requestKey = (String) param1;
				String requestValue = (String) param2;
				Handler mainHandler = mainActivity.mainHandler;
				try {
					// Only the outcome goes to the main handler: a ServerSelectRunnable on
					// success, or an ActivityTask built with 2 on any exception, including one
					// thrown by requireAccessToken.
					mainHandler.post(new ServerSelectRunnable(mainActivity, mainActivity.api.actionCardPayment(mainActivity.requireAccessToken(), mainActivity.identityStore.getInstallId(), requestKey, requestValue), requestValue));
				} catch (Exception e) {
					mainHandler.post(new ActivityTask(mainActivity, 2));
				}
			}
			case 1 -> {
				((MainActivity) owner).applyServerCatalog((String) param1, (ServerCatalog) param2);
			}
			case 2 -> {
				MainActivity mainActivity = (MainActivity) owner;
				if (!mainActivity.isFinishing()) {
					TextView textView = (TextView) param1;
					TimedSample info = (TimedSample) param2;
					textView.setText(mainActivity.getString(2131820793, info.timestamp, info.value));
					textView.setTextColor(mainActivity.getColor(2131034903));
					textView.setLineSpacing(mainActivity.dp(6), 1.0f);
				}
				// The flag is reset outside the finishing check, so it is cleared whether or not
				// the text was updated.
				mainActivity.latencyCheckRunning.set(false);
			}
			case 3 -> {
				ArrayList outbounds = (ArrayList) param2;
				TunnelController tunnelController = (TunnelController) owner;
				tunnelController.getClass();
				tunnelController.runOnMainThread(new ServiceStarter(tunnelController, true, (String) param1, outbounds));
			}
		}
	}
}
