/*
 * Dismiss handler whose action decides the target's type. Action 0 treats the target as
 * MainActivity and clears latencyCheckRunning so a new check may start; any other action treats it
 * as LinkedInputEditText and empties its text. The target must be of the type its action expects,
 * or the cast throws ClassCastException.
 */
package app.vpn.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import su.welnenix.vpn.MainActivity;

public final class ResetOnDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final KeyEvent.Callback target;

    public ResetOnDismissListener(KeyEvent.Callback target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.action) {
            case 0:
                ((MainActivity) this.target).latencyCheckRunning.set(false);
                return;
            default:
                ((LinkedInputEditText) this.target).setText("");
                return;
        }
    }
}
