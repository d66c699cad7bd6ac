/*
 * Animates the launch overlay's wordmark with two float fields. On attach, a 900 ms animator
 * drives revealProgress from 0 to 1, and a repeating one drives the sweep. Each animator reports
 * through a LaunchAnimatorListener built with this view and an index: 0 for the reveal and 1 for
 * the sweep. applyAnimationState pushes both fields into the wordmark. stopAnimation is the single
 * reset path, used on attach, detach and hide, so animators never pile up.
 */
package su.welnenix.vpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import app.vpn.ui.LaunchAnimatorListener;

/**
 * The launch overlay over the main screen. When attached it reveals its NovaWordmarkView letter by
 * letter, then sweeps a highlight across the last word again and again until the overlay is hidden
 * (ActivityTask 12 sets it GONE). With animations off, or once hidden, the wordmark is shown at
 * rest.
 */
public final class NovaLaunchView extends FrameLayout {
    public NovaWordmarkView wordmark;
    public ValueAnimator revealAnimator;
    public ValueAnimator pulseAnimator;
    /**
     * Starts at 1, so the wordmark shows fully until an animation begins.
     */
    public float revealProgress = 1.0F;
    /**
     * Negative means no sweep.
     */
    public float pulseProgress = -1.0F;

    public NovaLaunchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Takes the touches, so nothing under the overlay reacts while it shows.
        setClickable(true);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof NovaWordmarkView) {
                wordmark = (NovaWordmarkView) getChildAt(i);
            }
        }
    }

    public final void applyAnimationState() {
        // Called from stopAnimation and onAttachedToWindow, so the wordmark must already have been
        // found by onFinishInflate.
        wordmark.setReveal(revealProgress);
        wordmark.setSweep(pulseProgress);
    }

    /**
     * Cancels both animators and leaves the wordmark fully revealed without a sweep.
     */
    public final void stopAnimation() {
        if (revealAnimator != null) {
            revealAnimator.cancel();
            revealAnimator = null;
        }
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // A cancelled animator stops partway, so the fields are put back to the rest state here:
        // fully revealed and no sweep.
        revealProgress = 1.0F;
        pulseProgress = -1.0F;
        applyAnimationState();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears any animators left from an earlier attach before new ones start.
        stopAnimation();
        // If the view is not shown, or animations are off, the rest state set by stopAnimation
        // stays.
        if (!isShown() || !NovaAtmosphereView.isAnimationEnabled(getContext())) {
            return;
        }
        // The letters rise in over 900 ms; the sweep then crosses the last word every 1.4 s.
        revealProgress = 0.0F;
        applyAnimationState();
        revealAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        revealAnimator.setDuration(900L);
        revealAnimator.setInterpolator(new PathInterpolator(0.2F, 0.8F, 0.2F, 1.0F));
        revealAnimator.addUpdateListener(new LaunchAnimatorListener(this, 0));
        revealAnimator.start();
        pulseAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        // The delay equals the reveal's 900 ms duration, so the first sweep starts as the letters
        // finish; it repeats until cancelled.
        pulseAnimator.setStartDelay(900L);
        pulseAnimator.setDuration(1400L);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.addUpdateListener(new LaunchAnimatorListener(this, 1));
        pulseAnimator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops first, so the endless sweep animator does not keep running after the view leaves
        // the window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only a hide after the start stops the animation; the wordmark is known by then.
        if (visibility != VISIBLE && wordmark != null) {
            stopAnimation();
        }
    }
}
