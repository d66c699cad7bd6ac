/*
 * Carries out server selection in steps chosen by mode. Any mode other than 0 or 1 stores the
 * server key as the selected_server secret, then posts mode 0 to the main handler; if the store
 * throws a ClientException, it posts ActivityTask mode 0 instead. Mode 0 applies the selection,
 * re-renders the server list, and either starts latency probing and a status refresh or shows a
 * failure message. Mode 1, built by the three-argument constructor, shows a toast for an admin
 * action result and refreshes the admin dashboard on success.
 */
package app.vpn.ui;

import android.os.Handler;
import android.widget.Toast;

import su.welnenix.vpn.MainActivity;

public final class ServerSelectRunnable implements Runnable {

    public final int mode;

    public final MainActivity activity;
    public final String serverName;
    public final boolean success;

    public ServerSelectRunnable(
            MainActivity activity,
            String serverName,
            boolean success,
            int phase
    ) {
        this.mode = phase;
        this.activity = activity;
        this.serverName = serverName;
        this.success = success;
    }

    /**
     * This constructor always sets mode 1; serverName then holds the action name, and only
     * "approve" selects the approval toast text.
     */
    public ServerSelectRunnable(
            MainActivity activity,
            boolean success,
            String serverName
    ) {
        this.mode = 1;
        this.activity = activity;
        this.success = success;
        this.serverName = serverName;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final String serverName = this.serverName;
        final boolean success = this.success;

        switch (mode) {
            case 0: {
                activity.selectedServer = serverName;
                activity.renderServers();
                if (success) {
                    // The latency probe is posted rather than run directly, so it starts only
                    // after this task returns.
                    activity.mainHandler.post(activity.latencyProbe);
                    activity.refreshStatus();
                    activity.showMessage(activity.getString(2131820888));
                } else {
                    activity.showMessage(activity.getString(2131820889));
                }
                break;
            }

            case 1: {
                if (success) {
                    Toast.makeText(activity, "approve".equals(serverName)
                            ? activity.getString(2131820586)
                            : activity.getString(2131820596), Toast.LENGTH_SHORT).show();
                    activity.refreshAdminDashboard();
                } else {
                    Toast.makeText(activity, 2131820897, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            default: {
                final String serverKey = serverName;
                Handler handler = activity.mainHandler;

                try {
                    activity.secureStore.putSecret("selected_server", serverKey);

                    // The success flag is forwarded unchanged to mode 0, which uses it to choose
                    // between the success and failure messages.
                    handler.post(new ServerSelectRunnable(activity, serverKey, success, 0));
                } catch (ClientException e) {
                    handler.post(new ActivityTask(activity, 0));
                }
            }
        }
    }
}
