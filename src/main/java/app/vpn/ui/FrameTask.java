package app.vpn.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;

import su.welnenix.vpn.NovaAtmosphereView;
import su.welnenix.vpn.NovaWorldMapView;

/**
 * Kind 3 drives a NovaAtmosphereView: run() is its frame tick, and as a listener of its fade it
 * feeds the fade into setProgress and drops the finished animator. Kind 4 is the frame tick of a
 * NovaWorldMapView. Ticks re-post themselves on the next animation frame while the view still
 * animates.
 */
public final class FrameTask extends AnimatorListenerAdapter
        implements Runnable, ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final View view;

    public FrameTask(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        long now = SystemClock.uptimeMillis();
        if (kind == 3) {
            NovaAtmosphereView atmosphere = (NovaAtmosphereView) view;
            float elapsed = now - atmosphere.lastFrameTime;
            atmosphere.lastFrameTime = now;
            // The glows sway once every 12 s, and the centre glow fades in over 600 ms.
            atmosphere.phase = (atmosphere.phase + elapsed / 12000f) % 1f;
            atmosphere.glowFraction = Math.min(1f, atmosphere.glowFraction + elapsed / 600f);
            // A ring spreads out over 1.8 s and is gone when it reaches the edge.
            if (atmosphere.pulseStrength > 0f) {
                atmosphere.pulse += elapsed / 1800f;
                if (atmosphere.pulse >= 1f) {
                    atmosphere.pulse = 0f;
                    atmosphere.pulseStrength = 0f;
                }
            }
            atmosphere.invalidate();
            if (atmosphere.shouldAnimate()
                    && (atmosphere.mode == OrbState.LOADING
                    || atmosphere.mode == OrbState.ON
                    || atmosphere.pulseStrength > 0f)) {
                atmosphere.postOnAnimation(this);
            }
        } else {
            NovaWorldMapView map = (NovaWorldMapView) view;
            // One pulse of the map every 1.5 s, the orb's loading spin.
            map.phase = (map.phase + (now - map.lastFrameTime) / 1500f) % 1f;
            map.lastFrameTime = now;
            map.invalidate();
            if (map.canAnimate()) {
                map.postOnAnimation(this);
            }
        }
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        ((NovaAtmosphereView) view).setProgress((float) animation.getAnimatedValue());
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        NovaAtmosphereView atmosphere = (NovaAtmosphereView) view;
        // A fade that was replaced has already been dropped; only the current one is cleared.
        if (atmosphere.primaryAnimator == animation) {
            atmosphere.primaryAnimator = null;
        }
    }
}
