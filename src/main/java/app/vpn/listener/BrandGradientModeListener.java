package app.vpn.listener;

import android.view.View;

import app.vpn.ui.ModeListener;

/**
 * Links the orb to the status text: ConnectionOrbView paints statusView (a NovaStatusTextView)
 * with the brand gradient while the orb is ON.
 */
public final class BrandGradientModeListener implements ModeListener {
    public final View statusView;

    public BrandGradientModeListener(View statusView) {
        this.statusView = statusView;
    }
}
