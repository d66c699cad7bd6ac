package app.vpn.ui;

import android.animation.ValueAnimator;

import su.welnenix.vpn.NovaSlidingNavigationView;

public final class SlidingNavAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final NovaSlidingNavigationView view;
    public final float startScale;
    public final float endScale;

    public SlidingNavAnimator(NovaSlidingNavigationView view, float startScale, float endScale) {
        this.view = view;
        this.startScale = startScale;
        this.endScale = endScale;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        NovaSlidingNavigationView view = this.view;
        view.getClass();
        float animatedValue = (Float) animator.getAnimatedValue();
        // Interpolates linearly from the stored start toward a target that is read on every frame,
        // so a target that moves is followed. For example, start 100, target 200 and value 0.25
        // give 125.
        view.indicatorCenterX = ((view.targetCenterX - this.startScale) * animatedValue) + this.startScale;
        // endScale is the starting width, used in the same way.
        view.indicatorWidth = ((view.targetWidth - this.endScale) * animatedValue) + this.endScale;
        view.invalidate();
    }
}
