package app.vpn.ui;

import android.animation.ValueAnimator;

import su.welnenix.vpn.ConnectionOrbView;

/**
 * One listener serves four animators. kind picks the field: 0 sets pulse, 1 glow, 2 ring, and any
 * other value sweep.
 */
public final class OrbAnimatorListener implements ValueAnimator.AnimatorUpdateListener {


    public final int kind;
    public final ConnectionOrbView orb;
    public OrbAnimatorListener(ConnectionOrbView orb, int kind) {
        super();
        this.kind = kind;
        this.orb = orb;
    }
    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        ConnectionOrbView orb = this.orb;
        switch (this.kind) {
            case 0:
                int[] pulsePalette = ConnectionOrbView.PALETTE;
                orb.getClass();
                // The animated value must be a Float; an int animator would throw
                // ClassCastException.
                orb.pulseProgress = ((Float)animation.getAnimatedValue()).floatValue();
                break;
            case 1:
                int[] glowPalette = ConnectionOrbView.PALETTE;
                orb.getClass();
                orb.glowProgress = ((Float)animation.getAnimatedValue()).floatValue();
                break;
            case 2:
                int[] ringPalette = ConnectionOrbView.PALETTE;
                orb.getClass();
                orb.ringProgress = ((Float)animation.getAnimatedValue()).floatValue();
                break;
            default:
                int[] sweepPalette = ConnectionOrbView.PALETTE;
                orb.getClass();
                orb.sweepProgress = ((Float)animation.getAnimatedValue()).floatValue();
                break;
        }
        // Each update redraws the orb.
        orb.invalidate();
    }
}
