/*
 * On each animator frame, moves a navigation indicator's centre and width by linear interpolation
 * from the recorded start values toward the view's current targets, then redraws.
 */
package app.vpn.ui;

import android.animation.ValueAnimator;

import su.welnenix.vpn.NovaSlidingNavigationView;

public final class SlidingNavAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final NovaSlidingNavigationView view;
    public final float startCenterX;
    public final float startWidth;

    public SlidingNavAnimator(NovaSlidingNavigationView view, float startCenterX, float startWidth) {
        this.view = view;
        this.startCenterX = startCenterX;
        this.startWidth = startWidth;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        NovaSlidingNavigationView view = this.view;
        view.getClass();
        float animatedValue = (Float) animator.getAnimatedValue();
        // For example, start 100, target 300 and fraction 0.25 give 100 + 200 × 0.25 = 150. The
        // targets are read on every frame, so a target that moves mid-animation is followed.
        view.indicatorCenterX = ((view.targetCenterX - this.startCenterX) * animatedValue) + this.startCenterX;
        // The width follows its target the same way.
        view.indicatorWidth = ((view.targetWidth - this.startWidth) * animatedValue) + this.startWidth;
        view.invalidate();
    }
}
