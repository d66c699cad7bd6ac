/*
 * Paints a layered backdrop and keeps its animation state. The layers are two vertical linear
 * gradients, pairs of radial glows weighted by progress (0 disconnected, 1 connected), an optional
 * centered glow pair scaled by glowFraction, and a ring gradient whose size and opacity follow
 * pulse and pulseStrength. setMode runs a ValueAnimator from the current progress toward the
 * target. setProgress passes each new value to the foreground runnable and to the ResultListener
 * (cast to ViewSyncTask), then invalidates. updateAnimationState runs on attach, on visibility
 * changes and from setActive; it either posts the frame task or cancels the animators and snaps
 * every animated value to its resting state.
 */
package su.welnenix.vpn;

import app.vpn.ui.FrameTask;
import app.vpn.ui.ResultListener;
import app.vpn.ui.ViewSyncTask;
import app.vpn.ui.XrayProfiles;
import app.vpn.ui.OrbState;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.graphics.ColorUtils;

/**
 * Backdrop behind the connection screen: cross-fades between the
 * disconnected and connected gradient sets, adds soft glows and a ring
 * that spreads out from the orb.
 */
public final class NovaAtmosphereView extends View {
    /**
     * Fade lengths for the progress animator: setMode uses 1600ms toward connected and 1400ms
     * toward disconnected.
     */
    private static final long CONNECTED_FADE_MS = 1600L;
    private static final long DISCONNECTED_FADE_MS = 1400L;
    /**
     * Ring colors paired index by index with STOPS, in both ringGradient and the stop search in
     * colorAt. Alphas run 0, 0, 0x2E, 0x18, 0, so the ring is strongest at 60% of its radius and
     * transparent at both ends.
     */
    public static final int[] COLORS = {
        0x004FF0B9,
        0x004FF0B9,
        0x2E1AE6E6,
        0x184FF0B9,
        0x00D4F871
    };
    /**
     * Must rise strictly from 0 to 1 with the same length as COLORS. colorAt divides by the gap
     * between neighbouring stops, so two equal stops would divide by zero.
     */
    public static final float[] STOPS = {0f, 0.34f, 0.60f, 0.82f, 1f};

    static {
        // The composited color is computed but not kept.
        ColorUtils.compositeColors(
                COLORS[2],
                ColorUtils.compositeColors(
                        0x1A8FF495,
                        ColorUtils.compositeColors(
                                0x504FF0B9,
                                ColorUtils.compositeColors(0x2E1AE6E6, 0xFF04191A)
                        )
                )
        );
    }

    /**
     * Shared by every draw call. drawShader overwrites its shader and alpha each time, and onDraw
     * resets both when it finishes.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by drawGlow to scale each unit-radius glow and move it into place, so no allocation
     * happens per frame.
     */
    public final Matrix matrix = new Matrix();
    public final int[] tmpLocation = new int[2];
    public final int[] tmpOffset = new int[2];
    /**
     * Cross-fade weight in [0, 1]: 0 is the disconnected look and 1 the connected look. Each glow
     * pair is split as 1 - progress and progress.
     */
    public float progress;
    /**
     * Drives progress during a fade. It is cleared before it is cancelled, and it is null when no
     * fade is running.
     */
    public ValueAnimator primaryAnimator;
    public ValueAnimator secondaryAnimator;
    /**
     * All shaders are null until the first non-empty onSizeChanged. drawShader and drawGlow skip
     * null shaders, so early draws paint nothing.
     */
    public LinearGradient topGradient;
    public LinearGradient bottomGradient;
    public RadialGradient glowGradientA;
    public RadialGradient glowGradientB;
    public RadialGradient glowGradientC;
    public RadialGradient glowGradientD;
    public ResultListener stateListener;
    public Runnable foregroundListener;
    /**
     * Current orb state. setMode returns early when asked for the same state again.
     */
    public OrbState mode;
    public boolean active;
    /**
     * A negative value means unset. centerX() and centerY() then fall back to 50% of the width and
     * 36% of the height.
     */
    public float centerX = -1f;
    public float centerY = -1f;
    /**
     * When animation cannot run, updateAnimationState sets glowFraction to 1 if this is true and
     * to 0 if it is false.
     */
    public boolean centerWhenInactive;
    /**
     * Scales the centered glow pair. At 0 both onDraw and colorAt skip that pair entirely.
     */
    public float glowFraction;
    /**
     * Where the ring spreads from. A negative value falls back to the glow center.
     */
    public float orbOriginX = -1f;
    public float orbOriginY = -1f;
    public RadialGradient glowGradientE;
    public RadialGradient glowGradientF;

    /**
     * The sine has period 1 in phase, so the top glow pair sweeps between 12% - 16% and 12% + 16%
     * of the width (-4% to 28%).
     */
    public float phase;

    /**
     * Overall ring opacity. Zero means no pulse is in progress; setMode and updateAnimationState
     * both check for this.
     */
    public float pulseStrength;
    public long lastFrameTime;
    public RadialGradient ringGradient;
    /**
     * Whether progress is heading to 1. It changes only when setMode moves into or out of ON, so
     * LOADING keeps the previous value.
     */
    public boolean connected;
    public boolean pendingFrame;

    /**
     * Ring phase. The radius grows from 0.22 to 2.02 times the farthest-corner distance, and the
     * opacity follows sin(pulse·π), which is zero at both ends.
     */
    public float pulse;

    public NovaAtmosphereView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mode = OrbState.OFF;
        // The view only paints a backdrop, so it is excluded from accessibility.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * On API 26 and later the platform flag decides. Earlier versions read the animator duration
     * scale, defaulting to 1, so only a scale of 0 turns animation off.
     */
    public static boolean isAnimationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            return ValueAnimator.areAnimatorsEnabled();
        }
        return Settings.Global.getFloat(
                context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
        ) > 0f;
    }

    /**
     * The gradient is unit-radius at the origin and fades from argb to the same RGB with zero
     * alpha. drawGlow scales and moves it through the local matrix.
     */
    public static RadialGradient createGlow(int argb) {
        return new RadialGradient(
                0f,
                0f,
                1f,
                argb,
                argb & 0x00FFFFFF,
                Shader.TileMode.CLAMP
        );
    }

    /**
     * Software version of one drawGlow call, with linear falloff to zero at the radius. Example:
     * radius 100, distance 50 gives intensity 0.5; glow alpha 0x50 (80) at fraction 1 gives alpha
     * 40, which is then composited over baseColor.
     */
    public static int blendGlow(
            int baseColor,
            int glowColor,
            float fraction,
            float radius,
            float dx,
            float dy
    ) {
        float distance = (float) Math.hypot(dx, dy);
        // The radius is clamped to at least 1, which avoids a division by zero on an unsized view.
        float intensity = Math.max(0f, 1f - distance / Math.max(1f, radius));
        int alpha = Math.round(
                Color.alpha(glowColor) * intensity * fraction
        );
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(glowColor, alpha), baseColor);
    }

    public final float centerX() {
        return centerX < 0f ? getWidth() * 0.5f : centerX;
    }

    public final float centerY() {
        return centerY < 0f ? getHeight() * 0.36f : centerY;
    }

    public final float originX() {
        return orbOriginX < 0f ? centerX() : orbOriginX;
    }

    public final float originY() {
        return orbOriginY < 0f ? centerY() : orbOriginY;
    }

    /**
     * Returns the backdrop color at the given point, composited the same
     * way onDraw paints it.
     */
    public final int colorAt(float x, float y) {
        // Clamping the height to at least 1 keeps an unsized view from dividing by zero, and
        // clamping the fraction holds the base gradient's end colors outside the view.
        int height = Math.max(1, getHeight());
        float fraction = Math.max(0f, Math.min(1f, y / height));
        int base = XrayProfiles.blendColor(0xFF050A0B, 0xFF081416, fraction);

        int connectedBase = XrayProfiles.blendColor(0xFF04191A, 0xFF061710, fraction);
        // Rounding to steps of 1/255 matches drawShader, which rounds opacity·255 into the paint
        // alpha.
        float alpha = Math.round(progress * 255f) / 255f;
        int blended = XrayProfiles.blendColor(base, connectedBase, alpha);

        float glowRadius = Math.max(
                getWidth(),
                getHeight()
        ) * 0.64f;
        // Top glow pair, matching glowGradientA/B in onDraw, with the x offset that glowOffsetX()
        // computes.
        blended = blendGlow(
                blended,
                0x1A1AE6E6,
                1f - progress,
                glowRadius,
                x - getWidth() * (0.12f + 0.16f
                        * (float) Math.sin(phase * Math.PI * 2)),
                y - getHeight() * 0.12f
        );
        blended = blendGlow(
                blended,
                COLORS[2],
                progress,
                glowRadius,
                x - getWidth() * (0.12f + 0.16f
                        * (float) Math.sin(phase * Math.PI * 2)),
                y - getHeight() * 0.12f
        );
        // The centered pair is added only while glowFraction is positive, the same condition
        // onDraw uses.
        if (glowFraction > 0f) {
            float actualRadius = glowRadiusToCorners();
            blended = blendGlow(
                    blended,
                    0x241AE6E6,
                    (1f - progress) * glowFraction,
                    actualRadius,
                    x - centerX(),
                    y - centerY()
            );
            blended = blendGlow(
                    blended,
                    0x504FF0B9,
                    progress * glowFraction,
                    actualRadius,
                    x - centerX(),
                    y - centerY()
            );
        }
        // Bottom-right pair, matching glowGradientE/F: three quarters of the radius, centered at
        // 90% of the width and 86% of the height.
        blended = blendGlow(
                blended,
                0x0C8FF495,
                1f - progress,
                glowRadius * 0.75f,
                x - getWidth() * 0.90f,
                y - getHeight() * 0.86f
        );
        blended = blendGlow(
                blended,
                0x1A8FF495,
                progress,
                glowRadius * 0.75f,
                x - getWidth() * 0.90f,
                y - getHeight() * 0.86f
        );

        float originDistance = (float) Math.hypot(
                x - originX(),
                y - originY()
        );
        float maxRadius = maxRadius();
        // Distance is measured in units of the current ring radius. At 1 or more no stop segment
        // matches, so no ring is added, which matches the transparent clamped last color.
        float distance = originDistance / maxRadius;

        // Finds the stop segment that contains the distance. Example: 0.5 falls in 0.34–0.60,
        // giving local = 0.16/0.26 ≈ 0.615 between COLORS[1] and COLORS[2].
        for (int i = 1; i < STOPS.length; i++) {
            if (distance <= STOPS[i]) {
                float local = (distance - STOPS[i - 1])
                        / (STOPS[i] - STOPS[i - 1]);
                int ring = XrayProfiles.blendColor(
                        COLORS[i - 1],
                        COLORS[i],
                        local
                );
                // Ring alpha is scaled by the same sin(pulse·π)·pulseStrength factor that onDraw
                // uses as the ring opacity.
                int ringAlpha = Math.round(
                        (float) Math.sin(pulse * Math.PI)
                                * pulseStrength
                                * Color.alpha(ring)
                );
                return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(ring, ringAlpha), blended);
            }
        }
        return blended;
    }

    public final float glowRadiusToCorners() {
        // 92% of the shorter side, never below 1.
        return Math.max(1f, Math.min(getWidth(), getHeight()) * 0.92f);
    }

    public final float maxRadius() {
        // Distance from the origin to the farthest corner. Example: a 1000×2000 view with the
        // default origin (500, 720) gives hypot(500, 1280) ≈ 1374; at pulse 0.5 the factor 1.12
        // makes about 1539.
        float maxDistance = (float) Math.hypot(
                Math.max(originX(), getWidth() - originX()),
                Math.max(originY(), getHeight() - originY())
        );
        return Math.max(1f, maxDistance * (0.22f + 1.8f * pulse));
    }

    /**
     * True when the view is active, attached, shown, its window is visible
     * and system animations are enabled.
     */
    public final boolean shouldAnimate() {
        return active
                && isAttachedToWindow()
                && isShown()
                && getWindowVisibility() == VISIBLE
                && isAnimationEnabled(getContext());
    }

    /**
     * Used by onDraw. colorAt repeats this formula inline, so the two must change together.
     */
    public final float glowOffsetX() {
        return getWidth() * (
                0.12f + 0.16f * (float) Math.sin(phase * Math.PI * 2)
        );
    }

    public final void drawShader(
            Canvas canvas,
            android.graphics.Shader shader,
            float opacity
    ) {
        // Skips shaders that are not built yet and invisible layers. Opacity above 1 is capped at
        // full alpha.
        if (shader == null || opacity <= 0f) return;
        paint.setShader(shader);
        paint.setAlpha(Math.round(Math.min(1f, opacity) * 255f));
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
    }

    public final void drawGlow(
            Canvas canvas,
            RadialGradient glow,
            float opacity,
            float radius,
            float dx,
            float dy
    ) {
        if (glow == null || opacity <= 0f) return;
        // Scaling first and translating second places the unit gradient's center at (dx, dy) with
        // the given radius. The reverse order would also scale the offset.
        matrix.setScale(radius, radius);
        matrix.postTranslate(dx, dy);
        glow.setLocalMatrix(matrix);
        drawShader(canvas, glow, opacity);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimationState();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Drops any posted frame tick. Each animator field is cleared, before the cancel for the
        // primary one, because cancel runs its listeners synchronously.
        removeCallbacks(updateRunnable);
        ValueAnimator animator = primaryAnimator;
        primaryAnimator = null;
        if (animator != null) animator.cancel();
        ValueAnimator secondary = secondaryAnimator;
        if (secondary != null) {
            secondary.cancel();
            secondaryAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The top gradient is drawn opaque and the bottom gradient over it at progress, so
        // together they cross-fade the base.
        float mix = progress;
        float disconnectedMix = 1f - mix;
        float glowRadius = Math.max(
                getWidth(),
                getHeight()
        ) * 0.64f;
        drawShader(canvas, topGradient, 1f);
        drawShader(canvas, bottomGradient, mix);
        drawGlow(
                canvas,
                glowGradientA,
                disconnectedMix,
                glowRadius,
                glowOffsetX(),
                getHeight() * 0.12f
        );
        drawGlow(
                canvas,
                glowGradientB,
                mix,
                glowRadius,
                glowOffsetX(),
                getHeight() * 0.12f
        );
        if (glowFraction > 0f) {
            float actualRadius = glowRadiusToCorners();
            drawGlow(
                    canvas,
                    glowGradientC,
                    disconnectedMix * glowFraction,
                    actualRadius,
                    centerX(),
                    centerY()
            );
            drawGlow(
                    canvas,
                    glowGradientD,
                    mix * glowFraction,
                    actualRadius,
                    centerX(),
                    centerY()
            );
        }
        drawGlow(
                canvas,
                glowGradientE,
                disconnectedMix,
                glowRadius * 0.75f,
                getWidth() * 0.90f,
                getHeight() * 0.86f
        );
        drawGlow(
                canvas,
                glowGradientF,
                mix,
                glowRadius * 0.75f,
                getWidth() * 0.90f,
                getHeight() * 0.86f
        );
        // The ring is drawn only while its opacity is positive; pulse 0 or 1 makes the sine zero.
        if ((float) Math.sin(pulse * Math.PI) * pulseStrength > 0f) {
            drawGlow(
                    canvas,
                    ringGradient,
                    pulseStrength
                            * (float) Math.sin(pulse * Math.PI),
                    maxRadius(),
                    originX(),
                    originY()
            );
        }
        // Clears the shader and restores full alpha so the shared paint carries no state into the
        // next frame.
        paint.setShader(null);
        paint.setAlpha(255);
    }

    @Override
    public final void onSizeChanged(
            int width,
            int height,
            int oldWidth,
            int oldHeight
    ) {
        // A zero size keeps the previous shaders.
        if (width <= 0 || height <= 0) return;

        // The linear gradients span the full height, so they are rebuilt on every size change. The
        // radial ones are unit-sized and placed in drawGlow.
        topGradient = new LinearGradient(
                0f,
                0f,
                0f,
                height,
                0xFF050A0B,
                0xFF081416,
                Shader.TileMode.CLAMP
        );
        bottomGradient = new LinearGradient(
                0f,
                0f,
                0f,
                height,
                0xFF04191A,
                0xFF061710,
                Shader.TileMode.CLAMP
        );
        glowGradientA = createGlow(0x1A1AE6E6);
        glowGradientB = createGlow(0x2E1AE6E6);
        glowGradientC = createGlow(0x241AE6E6);
        glowGradientD = createGlow(0x504FF0B9);
        glowGradientE = createGlow(0x0C8FF495);
        glowGradientF = createGlow(0x1A8FF495);
        ringGradient = new RadialGradient(
                0f,
                0f,
                1f,
                COLORS,
                STOPS,
                Shader.TileMode.CLAMP
        );
    }

    @Override
    public final void onVisibilityChanged(
            View changedView,
            int visibility
    ) {
        super.onVisibilityChanged(changedView, visibility);
        // Both visibility callbacks re-check whether ticking may continue.
        updateAnimationState();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimationState();
    }

    public void setActive(boolean value) {
        active = value;
        updateAnimationState();
    }

    /**
     * Maps to ON or OFF only; LOADING is set through setMode.
     */
    public void setConnected(boolean value) {
        setMode(value ? OrbState.ON : OrbState.OFF);
    }

    public void setForegroundListener(Runnable listener) {
        foregroundListener = listener;
    }

    /**
     * The listener must be a ViewSyncTask, because it is cast and refreshed immediately.
     */
    public void setListener(ResultListener listener) {
        stateListener = listener;
        ((ViewSyncTask) listener).updateOrbLight();
    }

    public void setMode(OrbState next) {
        // A repeated state is ignored, so a running fade is not restarted.
        if (mode == next) return;
        mode = next;
        // If no pulse is running, one is reset to its start, and entering ON starts it at full
        // strength. A pulse already in flight keeps its place.
        if (pulseStrength == 0f) {
            pulse = 0f;
            if (next == OrbState.ON) {
                pulseStrength = 1f;
            }
        }
        boolean nextConnected = next == OrbState.ON;
        // A change such as OFF to LOADING leaves the connected target alone and only re-checks
        // ticking.
        if (connected == nextConnected) {
            updateAnimationState();
            return;
        }
        connected = nextConnected;
        ValueAnimator animator = primaryAnimator;
        primaryAnimator = null;
        if (animator != null) animator.cancel();
        float target = nextConnected ? 1f : 0f;
        // When animation cannot run, progress jumps straight to the target.
        if (!shouldAnimate()) {
            setProgress(target);
            updateAnimationState();
            return;
        }
        // Starting from the current progress lets a reversed fade continue from where it was,
        // without a jump.
        primaryAnimator = ValueAnimator.ofFloat(
                progress,
                target
        );
        primaryAnimator.setDuration(
                nextConnected
                        ? CONNECTED_FADE_MS
                        : DISCONNECTED_FADE_MS
        );
        primaryAnimator.setInterpolator(
                new AccelerateDecelerateInterpolator()
        );
        primaryAnimator.addUpdateListener(new FrameTask(3, this));
        primaryAnimator.addListener(new FrameTask(3, this));
        primaryAnimator.start();
        updateAnimationState();
    }

    /**
     * The frame tick that updateAnimationState posts. Field initializers run only after the View
     * constructor returns.
     */
    public final FrameTask updateRunnable =
            new FrameTask(3, this);

    /**
     * Every progress change notifies the foreground runnable, then the listener, then schedules a
     * redraw.
     */
    public final void setProgress(float value) {
        progress = value;
        Runnable foreground = foregroundListener;
        if (foreground != null) foreground.run();
        ResultListener listener = stateListener;
        if (listener != null) ((ViewSyncTask) listener).updateOrbLight();
        invalidate();
    }

    /**
     * Posts the frame tick while the view can animate and something is
     * moving; otherwise cancels the animators and snaps to the end state.
     */
    public final void updateAnimationState() {
        // An override reached during the superclass constructor sees this field still null and
        // returns here.
        if (updateRunnable == null) return;
        // Removes any pending tick first, so repeated calls never stack ticks.
        removeCallbacks(updateRunnable);
        if (!shouldAnimate()) {
            ValueAnimator animator = primaryAnimator;
            primaryAnimator = null;
            if (animator != null) animator.cancel();
            setProgress(connected ? 1f : 0f);
            ValueAnimator secondary = secondaryAnimator;
            if (secondary != null) {
                secondary.cancel();
                secondaryAnimator = null;
            }
            // Resting state: the centered glow is fully on or off and the ring is cleared.
            glowFraction = centerWhenInactive ? 1f : 0f;
            pulse = 0f;
            pulseStrength = 0f;
        } else {
            // Records the uptime when ticking becomes allowed.
            lastFrameTime = SystemClock.uptimeMillis();
            // A tick is posted only while loading, while connected, or while a pulse is still
            // fading out.
            if (mode == OrbState.LOADING
                    || mode == OrbState.ON
                    || pulseStrength > 0f) {
                post(updateRunnable);
            }
        }
        // The listener is refreshed in both branches, after the state above has settled.
        ResultListener listener = stateListener;
        if (listener != null) ((ViewSyncTask) listener).updateOrbLight();
    }
}
