/*
 * Feeds one animated float from a ValueAnimator into a launch view. Property 0 drives
 * revealProgress and any other value drives pulseProgress, and each frame then calls
 * applyAnimationState so the view redraws from both values.
 */
package app.vpn.ui;

import android.animation.ValueAnimator;

import androidx.annotation.NonNull;

import su.welnenix.vpn.NovaLaunchView;

public final class LaunchAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final int property;

    public final NovaLaunchView view;

    public LaunchAnimatorListener(
            NovaLaunchView view,
            int phase
    ) {
        this.property = phase;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(@NonNull ValueAnimator animation) {
        final NovaLaunchView launchView = view;

        // One listener exists per animated property, so two animators can drive the same view
        // independently.
        switch (property) {
            case 0: {
                launchView.revealProgress = (float) animation.getAnimatedValue();
                launchView.applyAnimationState();
                break;
            }

            default: {
                launchView.pulseProgress = (float) animation.getAnimatedValue();
                launchView.applyAnimationState();
            }
        }
    }
}
