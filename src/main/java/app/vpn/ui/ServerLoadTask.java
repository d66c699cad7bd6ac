/*
 * Fetches one page of user profiles for the given variant, using the access token and the install
 * id. The result goes to the main handler: ServerListUpdater with the page on success, or
 * ServerLoadErrorTask on failure. The dialog, views, cancel flag and colours are only carried
 * along to those posted tasks.
 */
package app.vpn.ui;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

public final class ServerLoadTask implements Runnable {

    public final AtomicBoolean cancelled;
    public final TextView statusView;
    public final MainActivity activity;
    public final long attemptId;
    public final int[] colors;
    public final BottomSheetDialog entry;
    public final int variant;
    public final MaterialButton connectButton;
    public final LinearLayout container;

    public ServerLoadTask(MainActivity activity2, BottomSheetDialog entry2, long attemptId2, TextView statusView2, MaterialButton connectButton2, AtomicBoolean cancelled2, int variant2, LinearLayout container2, int[] colors2) {
        super();
        this.activity = activity2;
        this.entry = entry2;
        this.attemptId = attemptId2;
        this.statusView = statusView2;
        this.connectButton = connectButton2;
        this.cancelled = cancelled2;
        this.variant = variant2;
        this.container = container2;
        this.colors = colors2;
    }

    @Override
    public final void run() {
        BottomSheetDialog entry = this.entry;
        long attemptId = this.attemptId;
        TextView statusView = this.statusView;
        MaterialButton connectButton = this.connectButton;
        AtomicBoolean cancelled = this.cancelled;
        int variant = this.variant;
        LinearLayout container = this.container;
        int[] colors = this.colors;
        MainActivity activity = this.activity;
        Handler handler = activity.mainHandler;
        String token;
        try {
            token = activity.requireAccessToken();
        } catch (Exception ex) {
            // A null token tells the error task that the failure came before any token was
            // obtained.
            handler.post(new ServerLoadErrorTask(activity, entry, attemptId, statusView, connectButton, cancelled, ex, null));
            return;
        }
        try {
            ProfileListPage page = activity.api.fetchUserProfiles(token, variant, activity.identityStore.getInstallId());
            handler.post(new ServerListUpdater(activity, cancelled, entry, attemptId, token, page, container, variant, colors, statusView, connectButton));
        } catch (Exception ex) {
            // Here the token is passed, so the error task can tell a fetch failure from a token
            // failure.
            handler.post(new ServerLoadErrorTask(activity, entry, attemptId, statusView, connectButton, cancelled, ex, token));
        }
    }
}
