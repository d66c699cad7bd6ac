/*
 * Runs one of fifteen jobs against MainActivity, chosen by the action code given at construction,
 * so one Runnable type can be posted to handlers or executors for many purposes. Most jobs read or
 * change fields held directly on the activity, such as resumed, subscriptionPlan, the payment
 * gates and the pending connection sequence. Some jobs schedule more work. The payment-check cases
 * repost stored ActivityTask instances on mainHandler. Case 8 hands a DispatchTask to the
 * executor. Case 13 gathers account data through the API and posts a ServerStatusUpdater to
 * mainHandler with whatever it obtained.
 */
package app.vpn.ui;

import android.content.Intent;
import android.net.VpnService;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import su.welnenix.vpn.MainActivity;

public final class ActivityTask implements Runnable {
    /**
     * Selects the job in run(): 0 to 13 each pick a case, and any other value runs the
     * pending-flags job.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ProfileListPage page = null;
        boolean hadError = false;
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.showMessage(activity.getString(2131820897));
                return;
            }
            case 1:
                // Auto-connect happens only when the plan's device status code is 2; any other
                // code leaves the tunnel alone.
                if (XrayProfiles.deviceStatusCode(activity.subscriptionPlan) == 2) {
                    activity.connect("auto");
                }
                return;
            case 2: {
                activity.getClass();
                // Shows the same string resource as case 0, but as a short Toast rather than
                // through showMessage.
                Toast.makeText(activity, 2131820897, Toast.LENGTH_SHORT).show();
                return;
            }
            case 3: {
                // The stored admin marker is removed. Then the admin gate's token is bumped and
                // held is cleared before the admin views refresh, so the views are redrawn from
                // the released gate.
                activity.prefs.edit().remove("admin_access_marker").apply();
                CounterGate gate = activity.adminGate;
                gate.token += 1;
                gate.held = false;
                activity.refreshAdminViews();
                // Any open admin sheet is dismissed and adminState is dropped before the status
                // refresh, and the session is then republished with a null value.
                BottomSheetDialog dialog = activity.adminDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                activity.adminState = null;
                if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.refreshStatus();
                } else {
                    activity.refreshStatus();
                }
                activity.sessionModel.publishSession(null, false, true);
                if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showMessage("");
                    return;
                }
                return;
            }
            case 4: {
                // The stored paymentCheckTask is handed over together with the subscription keys
                // and the payment gate; case 5 passes the device-pack counterparts.
                ActivityTask repeatController = activity.paymentCheckTask;
                activity.checkPendingPayment("pending_payment", "subscription", activity.paymentGate, repeatController);
                return;
            }
            case 5: {
                ActivityTask repeatController = activity.devicePaymentCheckTask;
                activity.checkPendingPayment("pending_device_payment", "device_pack_5", activity.devicePaymentGate, repeatController);
                return;
            }
            case 6: {
                activity.runScheduledCheck();
                return;
            }
            case 7: {
                activity.refreshLayout();
                return;
            }
            case 8: {
                ServerCatalog value = activity.serverCatalog;
                // Dispatching requires a resumed activity and a catalog whose second element, a
                // List, is not empty.
                if (activity.resumed && value != null && !((List) value.second).isEmpty()) {
                    activity.executor.execute(new DispatchTask(activity, 1, value));
                    return;
                }
                return;
            }
            case 9: {
                if (activity.resumed) {
                    // Removing the task before posting it keeps at most one pending copy of the
                    // payment check on mainHandler. Three triggers within 300 ms produce one run,
                    // 300 ms after the last. Case 10 does the same for the device check with 450
                    // ms.
                    activity.mainHandler.removeCallbacks(activity.paymentCheckTask);
                    activity.mainHandler.postDelayed(activity.paymentCheckTask, 300L);
                    return;
                }
                return;
            }
            case 10: {
                if (activity.resumed) {
                    activity.mainHandler.removeCallbacks(activity.devicePaymentCheckTask);
                    activity.mainHandler.postDelayed(activity.devicePaymentCheckTask, 450L);
                    return;
                }
                return;
            }
            case 11: {
                activity.getClass();
                String pending = activity.pendingServer;
                long seq = activity.pendingSequence;
                // Acts only for the current sequence and while no VPN permission prompt is open:
                // a pending server is connected, otherwise the VPN permission comes first.
                if (activity.resumed && !activity.awaitingVpnPermission && activity.isConnectAttemptCurrent(seq)) {
                    if (pending != null) {
                        activity.connectPending(seq, pending);
                        return;
                    }
                    // VpnService.prepare returns null when the app may already run a VPN, so the
                    // tunnel is started directly; a non-null Intent must be shown to the user
                    // first.
                    Intent prepare = VpnService.prepare(activity);
                    if (prepare == null) {
                        // The attempt is checked again before pendingSequence is cleared and once
                        // more before the tunnel start is posted, so an attempt that has been
                        // superseded stops at either point.
                        if (activity.isConnectAttemptCurrent(seq)) {
                            activity.pendingSequence = 0L;
                            if (activity.isConnectAttemptCurrent(seq)) {
                                TunnelController tunnelController = activity.tunnelController;
                                tunnelController.getClass();
                                // The tunnel start goes to the controller's main-thread runner as
                                // an XrayStateTask stamped with the current wall-clock time and
                                // code 5.
                                tunnelController.runOnMainThread(new XrayStateTask(tunnelController, System.currentTimeMillis(), 5));
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // The permission result (MainActivityCallback) checks this request id.
                    activity.pendingRequestId = seq;
                    if (!activity.resumed) {
                        activity.awaitingVpnPermission = false;
                        return;
                    } else {
                        // awaitingVpnPermission is set before the launch, so a repeat of this case
                        // is refused by the guard above until the flag is cleared.
                        activity.awaitingVpnPermission = true;
                        activity.vpnPermissionLauncher.launch(prepare);
                        return;
                    }
                }
                return;
            }
            case 12:
                activity.progressOverlay.setVisibility(View.GONE);
                return;
            case 13: {
                // The install id is read once and sent with each of the three API calls below.
                String installId = activity.identityStore.getInstallId();
                String token = null;
                // A failing access-token lookup is swallowed and treated as no token.
                try {
                    token = activity.requireAccessToken();
                } catch (Exception ignored) {
                }
                if (token != null) {
                    Metrics metrics = null;
                    List list = null;
                    // Each call is tried on its own, so one failure leaves only its own result
                    // null, and hadError becomes true if any failure counts as a network error.
                    // For example, if metrics throws a network error and the other two calls
                    // succeed, hadError is true, metrics is null, and the list and page are
                    // filled.
                    try {
                        metrics = activity.api.getMetrics(token, installId);
                    } catch (Exception e) {
                        hadError = MainActivity.isNetworkError(e);
                    }
                    try {
                        list = activity.api.listCardPayments(token, installId);
                    } catch (Exception e2) {
                        hadError |= MainActivity.isNetworkError(e2);
                    }
                    try {
                        page = activity.api.fetchUserProfiles(token, 0, installId);
                    } catch (Exception e3) {
                        hadError |= MainActivity.isNetworkError(e3);
                    }
                    // The results, including any nulls, are handed to ServerStatusUpdater on
                    // mainHandler.
                    activity.mainHandler.post(new ServerStatusUpdater(activity, hadError, metrics, list, page));
                    return;
                }
                // With no token, the updater still runs, with no error and no data.
                activity.mainHandler.post(new ServerStatusUpdater(activity, false, null, null, null));
                return;
            }
            default: {
                // The pending flags are consumed here. When running is set, it is cleared, and
                // cancelled is read and reset. So pending is true only when both flags were set,
                // and a second run in a row finds nothing.
                FlagState flagState = activity.pendingFlags;
                boolean pending;
                if (!flagState.running) {
                    pending = false;
                } else {
                    flagState.running = false;
                    pending = flagState.cancelled;
                    flagState.cancelled = false;
                }
                if (pending) {
                    // With device status 2 the selected server is reconnected. Otherwise, only
                    // when the exclusion list currently shows the first message resource, its
                    // generation is bumped and it switches to the second resource.
                    if (XrayProfiles.deviceStatusCode(activity.subscriptionPlan) == 2 ? true : hadError) {
                        activity.connect(activity.selectedServer);
                        return;
                    }
                    ExclusionListController exclusions = activity.exclusionController;
                    if (exclusions.messageRes == 2131820918) {
                        exclusions.generation++;
                        exclusions.messageRes = 2131820928;
                        exclusions.updateEmptyState();
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
