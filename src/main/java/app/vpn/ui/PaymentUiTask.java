/*
 * Runs background work for a bottom sheet: it gets the access token, makes one blocking API call
 * and posts the outcome to the main handler. The dialog, request and session ids, token and views
 * go with the outcome. Kind 0 calls createInvite and posts PaymentTask kind 1 with the result, or
 * kind 2 on failure. Kind 1 calls getDevices and posts PaymentDeviceRunnable, or
 * StatusUpdateRunnable on failure.
 */
package app.vpn.ui;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import su.welnenix.vpn.MainActivity;

/** Loads nodes (kind 0) or the server catalog (kind 1) in the background and posts the result. */
public final class PaymentUiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final long requestId;
    public final long sessionId;
    public final TextView statusView;
    public final MaterialButton button;
    public final LinearLayout container;

    /**
     * The two constructors differ only in parameter order: button, container, statusView gives
     * kind 0 and statusView, button, container gives kind 1.
     */
    public PaymentUiTask(MainActivity activity, BottomSheetDialog dialog, long requestId, long sessionId, MaterialButton button, LinearLayout container, TextView statusView) {
        this.kind = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.button = button;
        this.container = container;
        this.statusView = statusView;
    }

    public PaymentUiTask(MainActivity activity, BottomSheetDialog dialog, long requestId, long sessionId, TextView statusView, MaterialButton button, LinearLayout container) {
        this.kind = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.statusView = statusView;
        this.button = button;
        this.container = container;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        BottomSheetDialog dialog = this.dialog;
        long requestId = this.requestId;
        long sessionId = this.sessionId;
        switch (kind) {
            case 0: {
                MaterialButton button = this.button;
                LinearLayout container = this.container;
                MainActivity activity = this.activity;
                Handler handler = activity.mainHandler;
                // Stays null if requireAccessToken throws, so the failure task then receives a
                // null token.
                String token = null;
                try {
                    token = activity.requireAccessToken();
                    BitTree nodes = activity.api.createInvite(token);
                    handler.post(new PaymentTask(activity, dialog, requestId, sessionId, token, button, container, nodes, 1));
                    return;
                } catch (Exception e) {
                    // The failure task gets statusView and the exception instead of the container
                    // and result.
                    handler.post(new PaymentTask(activity, dialog, requestId, sessionId, token, button, this.statusView, e, 2));
                    return;
                }
            }
            default: {
                TextView statusView = this.statusView;
                MaterialButton button = this.button;
                LinearLayout container = this.container;
                MainActivity activity = this.activity;
                Handler handler = activity.mainHandler;
                String token = null;
                try {
                    token = activity.requireAccessToken();
                    // The catalog is loaded with the token just obtained; failures go to
                    // StatusUpdateRunnable on the main handler.
                    ServerCatalog catalog = activity.api.getDevices(token);
                    handler.post(new PaymentDeviceRunnable(activity, dialog, requestId, sessionId, token, catalog, statusView, button, container));
                    return;
                } catch (Exception e) {
                    // If getDevices fails after the token was obtained, the token is passed along
                    // with the error.
                    handler.post(new StatusUpdateRunnable(activity, dialog, requestId, sessionId, token, statusView, e, 1));
                    return;
                }
            }
        }
    }
}
