/*
 * Runs one admin status check in two stages, selected by kind. A kind other than 0 sends GET
 * /v1/admin/status with the access token and normalized install id. When "adminEnabled" is true,
 * it posts a ConnectTask to the main handler; every other outcome, including a false flag, is
 * posted back as a kind 0 task carrying the exception. The kind 0 task acts only while the
 * activity is resumed and the token is still current. It may clear the stored admin marker and, if
 * its request id still owns the admin gate, releases the gate, refreshes the admin views and
 * closes the admin sheet.
 */
package app.vpn.ui;

import android.os.Handler;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.Serializable;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class AdminStatusTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public final String accessToken;
    /**
     * An install id String for the request stage, and the caught Exception for the kind 0 result
     * stage.
     */
    public final Serializable payload;

    /**
     * Compared with the admin gate's token so that only the request which took the gate may
     * release it.
     */
    public final long requestId;
    public AdminStatusTask(MainActivity activity, String accessToken, Serializable payload, long requestId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.accessToken = accessToken;
        this.payload = payload;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                // Results for a paused activity or a replaced access token are dropped whole, so
                // neither the marker nor the gate is touched.
                if (activity.resumed && activity.isCurrentToken(this.accessToken)) {
                    boolean adminFailure = MainActivity.isAdminAccessLost((Exception) this.payload);
                    if (adminFailure) {
                        // The marker is cleared even when a newer request now owns the gate, since
                        // lost access applies whatever request saw it.
                        activity.prefs.edit().remove("admin_access_marker").apply();
                    }
                    CounterGate gate = activity.adminGate;
                    // An older request finishing late finds a different token and leaves the gate,
                    // views and sheet to the request that owns them.
                    if (this.requestId == gate.token) {
                        gate.held = false;
                        activity.refreshAdminViews();
                        BottomSheetDialog adminSheet = activity.adminDialog;
                        if (adminSheet != null) {
                            adminSheet.dismiss();
                        }
                        if (adminFailure) {
                            activity.showMessage(activity.getString(R.string.admin_access_revoked));
                        }
                    }
                }
            } break;
            default: {
                String accessToken = this.accessToken;
                String installId = (String) this.payload;
                long requestId = this.requestId;
                MainActivity activity = this.activity;
                Handler mainHandler = activity.mainHandler;
                try {
                    ApiClient apiClient = activity.api;
                    if (ApiClient.requireBoolean(apiClient.sendRequest("GET", "/v1/admin/status", accessToken, null, ApiClient.normalizeInstallId(installId)), "adminEnabled")) {
                        mainHandler.post(new ConnectTask(activity, accessToken, requestId, 0));
                    } else {
                        // A false flag is thrown into the same catch so it goes down the ordinary
                        // failure path on the main thread.
                        throw new ApiException("response_invalid", 0);
                    }
                } catch (Exception error) {
                    // Every failure, network or parsing, is posted back rather than handled here,
                    // so all UI and gate changes happen on the main handler.
                    mainHandler.post(new AdminStatusTask(activity, accessToken, error, requestId, 0));
                }
            } break;
        }
    }
}
