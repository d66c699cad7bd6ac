/*
 * Serves as both the tunnel toggle listener and an activity result callback, with kind selecting
 * the result type. A toggle request acts only while the tunnel is up or a connection has been
 * requested. It either marks an already running toggle as cancelled, or starts a new one by
 * bumping the exclusion list refresh and restarting the tunnel. Kind 1 takes a Boolean grant and,
 * if granted, shows the connection notification for a tunnel that is up and ready. Any other kind
 * handles the VPN permission result and continues, retries or abandons the pending connection
 * attempt, depending on whether that attempt is still current.
 */
package app.vpn.ui;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.wireguard.android.backend.Tunnel;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class MainActivityCallback implements ActivityResultCallback, ToggleRequestListener {
    public final int kind;

    public final MainActivity activity;
    @Override
    public final void onToggleRequested() {
        MainActivity activity = this.activity;
        boolean up = activity.tunnelController.state == Tunnel.State.UP;
        boolean connecting = activity.connectRequested.get();
        if (up || connecting) {
            FlagState toggleState = activity.pendingFlags;
            boolean switching = activity.tunnelController.reconnecting;
            // A toggle already in flight only gets its cancelled flag set; no second restart is
            // started.
            if (toggleState.running) {
                toggleState.cancelled = true;
            } else if (!switching || connecting) {
                toggleState.running = true;
                toggleState.cancelled = true;
                ExclusionListController controller = activity.exclusionController;
                // Bumping the generation lets the controller tell this refresh apart from earlier
                // ones.
                controller.generation++;
                controller.messageRes = 2131820918;
                controller.updateEmptyState();
                activity.restartTunnel(new ActivityTask(activity, 14));
            }
        }
    }
    @Override
    public final void onActivityResult(Object value) {
        switch (kind) {
            case 1: {
                Boolean granted = (Boolean) value;
                MainActivity activity = this.activity;
                if (granted) {
                    TunnelController controller = activity.tunnelController;
                    if (controller.state == Tunnel.State.UP && controller.ready) {
                        controller.showConnectionNotification();
                    }
                }
            } break;
            default: {
                ActivityResult result = (ActivityResult) value;
                MainActivity activity = this.activity;
                // The pending config and request id are copied and then cleared before any branch
                // runs, so a later result can never reuse them.
                String launchConfig = activity.pendingConfig;
                long pendingRequestId = activity.pendingRequestId;
                activity.pendingConfig = null;
                activity.pendingRequestId = 0L;
                activity.awaitingVpnPermission = false;
                int resultCode = result.getResultCode();
                OrbState loadingState = OrbState.LOADING;
                // Needs an OK result, a saved config and a still current attempt; a result for a
                // superseded attempt falls through both later branches and does nothing.
                if (resultCode == Activity.RESULT_OK && launchConfig != null && activity.isConnectAttemptCurrent(pendingRequestId)) {
                    activity.showMessage(R.string.security_updates_required);
                    activity.setOrbState(loadingState);
                    // The attempt is checked again after the message and state change, and the
                    // service is started only if it is still current.
                    if (activity.isConnectAttemptCurrent(pendingRequestId)) {
                        TunnelController controller = activity.tunnelController;
                        List excluded = activity.excludedApps;
                        controller.runOnMainThread(new ServiceStarter(controller, false, launchConfig, excluded));
                    }
                } else {
                    AtomicBoolean connectRequested = activity.connectRequested;
                    // OK with no saved config restarts the connect flow from the beginning through
                    // startConnection instead of launching the service directly.
                    if (result.getResultCode() == Activity.RESULT_OK && activity.isConnectAttemptCurrent(pendingRequestId)) {
                        connectRequested.set(false);
                        activity.startConnection();
                    } else if (activity.isConnectAttemptCurrent(pendingRequestId)) {
                        connectRequested.set(false);
                        activity.pendingAction = null;
                        activity.showMessage(activity.getString(R.string.vpn_permission_denied));
                        activity.resetConnection();
                    }
                }
            } break;
        }
    }

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
