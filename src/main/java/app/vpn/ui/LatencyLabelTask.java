/*
 * Runs a speed test for the current server off the main thread and updates a label on the main
 * thread. Action 0 makes the network call and posts either an ActionTask carrying the sample or a
 * new LatencyLabelTask with action 1. Action 1 shows a dash in muted color and clears
 * latencyCheckRunning so another check can start.
 */
package app.vpn.ui;

import android.os.Handler;
import android.widget.TextView;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class LatencyLabelTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final TextView label;

    public LatencyLabelTask(MainActivity activity, TextView textView, int action) {
        this.action = action;
        this.activity = activity;
        this.label = textView;
    }

    @Override
    public final void run() {
        TextView textView = this.label;
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                Handler handler = mainActivity.mainHandler;
                try {
                    TimedSample sample = mainActivity.api.runSpeedTest(mainActivity.requireAccessToken(), mainActivity.currentServerAddress());
                    handler.post(new ActionTask(mainActivity, textView, sample, 2));
                    return;
                } catch (Exception e) {
                    handler.post(new LatencyLabelTask(mainActivity, textView, 1));
                    return;
                }
            default:
                // The label is left alone once the activity is finishing, but the flag is reset
                // either way.
                if (!mainActivity.isFinishing()) {
                    textView.setText(R.string.dash);
                    textView.setTextColor(mainActivity.getColor(R.color.muted_ink));
                }
                mainActivity.latencyCheckRunning.set(false);
                return;
        }
    }
}
