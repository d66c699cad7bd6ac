/*
 * Draws a pill-shaped connect button whose look follows an OrbState. OFF and LOCKED get a
 * brand-gradient fill with a dark label, or a second label colour when error is set; other states
 * get a dark fill, a gradient outline and a light label, and LOADING spins a sweep gradient around
 * that outline. setMode records the old mode and label, then drives a 520 ms morph in which onDraw
 * paints the old orb and label fading out under the new ones, plus a check-mark draw-in for ON.
 * One Paint is shared by the fill, label, icon and focus ring, so each drawer sets its own style,
 * colour and shader. updateAnimations uses active, attachment, visibility and
 * NovaAtmosphereView.isAnimationEnabled to decide whether animators run or every value snaps to
 * its end.
 */
package su.welnenix.vpn;

import app.vpn.listener.BrandGradientModeListener;
import app.vpn.ui.ModeListener;
import app.vpn.ui.OrbState;
import app.vpn.ui.XrayProfiles;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

public final class ConnectionOrbView extends View
{
    /**
     * Colours for the spinning outline in LOADING; the first and last entries have zero alpha, so
     * the sweep fades out at both ends and leaves a moving tail rather than a full ring.
     */
    public static final int[] SWEEP_COLORS = {
            0x001AE6E6,
            0xFF1AE6E6,
            0xFF4FF0B9,
            0xFFD4F871,
            0x00D4F871
    };
    /**
     * Stops matching SWEEP_COLORS one to one, so both arrays must keep the same length.
     */
    public static final float[] SWEEP_POSITIONS = {0f, 0.20f, 0.45f, 0.70f, 1f};

    /**
     * Shared by the orb fill, the label text and icon, and the focus ring; each user sets style,
     * colour and alpha first because the previous user leaves its own settings behind.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Draws only the outline of states that are not inactive; its shader is swapped per draw and
     * cleared afterwards.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final RectF innerBounds = new RectF();
    public final RectF clipBounds = new RectF();
    public final RectF arcBounds = new RectF();
    public final Path clipPath = new Path();
    public final Matrix matrix = new Matrix();
    /**
     * Check-mark shape built around the origin in onSizeChanged; drawLabel translates the canvas
     * to the icon centre before drawing it.
     */
    public final Path checkPath = new Path();
    public final Path segmentPath = new Path();
    /**
     * Measures checkPath so that only the first checkProgress fraction of its length is drawn.
     */
    public final PathMeasure pathMeasure = new PathMeasure();

    public OrbState mode = OrbState.LOADING;
    public ModeListener modeListener;
    public String label = "";
    public boolean active;
    public boolean error;
    /**
     * Fraction 0..1 of one loading rotation, written by loadingAnimator.
     */
    public float spinPhase;
    /**
     * Press scale: 0.975 while pressed, 1 otherwise, eased by pressAnimator.
     */
    public float scale = 1f;
    /**
     * Share of the check mark drawn for the current ON state; it is 1 whenever no draw-in is
     * running.
     */
    public float checkProgress = 1f;
    public final ValueAnimator loadingAnimator;
    public ValueAnimator onAnimator;
    public ValueAnimator pressAnimator;
    public ValueAnimator modeAnimator;
    /**
     * Mode and label shown before the last setMode; they fade out during the morph.
     */
    public OrbState previousMode = OrbState.LOADING;
    public String previousLabel = "";
    /**
     * 0 at the start of a mode change and 1 when it ends; onDraw blends the two states only while
     * it is below 1.
     */
    public float morphProgress = 1f;
    public float lightProgress;
    public LinearGradient brandGradient;
    public SweepGradient loadingGradient;

    public ConnectionOrbView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        // Font resource used for every piece of text drawn with paint.
        paint.setTypeface(ResourcesCompat.getFont(context, 2131230724));
        strokePaint.setStyle(Paint.Style.STROKE);
        // Repeats 0..1 forever with linear timing so the spin speed stays constant; it is started
        // only from updateAnimations.
        loadingAnimator = ValueAnimator.ofFloat(0f, 1f);
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.addUpdateListener(v -> {
            spinPhase = (float) v.getAnimatedValue();
            invalidate();
        });
        // Fills label from mode before previousLabel copies it, so the first morph has text to
        // fade out.
        updateContentDescription();
        previousLabel = label;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        float d = getResources().getDisplayMetrics().density;
        // The pill fills the view less 3 px per side; elsewhere its corner radius is cy, half the
        // view height, which gives rounded ends.
        bounds.set(3, 3, w - 3, h - 3);
        // Inset by half the 1.6 dp outline width, so the stroke drawn on innerBounds sits just
        // inside bounds; at density 2 the inset is 1.6 px.
        innerBounds.set(bounds.left + d * 1.6f / 2f,
                bounds.top + d * 1.6f / 2f,
                bounds.right - d * 1.6f / 2f,
                bounds.bottom - d * 1.6f / 2f);
        // Spans the pill horizontally; Math.max keeps the end point at least 1 px right of the
        // start, so the gradient never has zero length.
        brandGradient = new LinearGradient(
                bounds.left, 0f,
                Math.max(bounds.left + 1, bounds.right), 0f,
                XrayProfiles.PALETTE,
                null,
                Shader.TileMode.CLAMP);
        // Centred on the view; drawOrb rotates it with a matrix instead of rebuilding it each
        // frame.
        loadingGradient = new SweepGradient(w / 2f, h / 2f, SWEEP_COLORS, SWEEP_POSITIONS);
        checkPath.rewind();
        // Check mark from (-8, 0) dp down to (-2, 6) dp and up to (9, -6) dp around the icon
        // centre; the rewind above keeps a resize from appending a second copy.
        checkPath.moveTo(-8f * d, 0f);
        checkPath.lineTo(-2f * d, 6f * d);
        checkPath.lineTo(9f * d, -6f * d);
        pathMeasure.setPath(checkPath, false);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int save = canvas.save();
        // Shrinks the whole view slightly mid-morph: sin(pi*m)*0.025 is 0 at m = 0 and m = 1 and
        // peaks at 0.025 at m = 0.5, giving 0.975 times the press scale.
        float pop = (float) Math.sin(Math.PI * morphProgress) * 0.025f;
        float activeScale = scale * (1f - pop);
        canvas.scale(activeScale, activeScale, cx, cy);

        if (morphProgress < 1f) {
            // The old state is drawn at full strength underneath and the new one covers it.
            drawOrb(canvas, previousMode, 1f);
            if (isInactive(mode) && !isInactive(previousMode)) {
                // Grow the new pill horizontally out of the old one
                float radius = bounds.width() / 2f;
                // The clip half-width runs from cy at m = 0 to the full pill radius at m = 1.
                // Example: a 200 x 56 view gives bounds width 194, radius 97 and cy 28, so m = 0.5
                // gives 62.5.
                float clipRadius = cy + (radius - cy) * morphProgress;
                clipBounds.set(cx - clipRadius, bounds.top, cx + clipRadius, bounds.bottom);
                clipPath.rewind();
                clipPath.addRoundRect(clipBounds, cy, cy, Path.Direction.CW);
                int orbSave = canvas.save();
                canvas.clipPath(clipPath);
                // The revealed new pill reaches full alpha at m = 0.625, before the clip finishes
                // widening.
                drawOrb(canvas, mode, Math.min(1f, morphProgress * 1.6f));
                canvas.restoreToCount(orbSave);
            } else {
                // Other transitions simply cross-fade the new orb in over the old one.
                drawOrb(canvas, mode, morphProgress);
            }
            // Old label alpha 1 - 1.8m reaches 0 near m = 0.56, and the new label alpha (m -
            // 0.35)/0.65 starts at m = 0.35, so both show briefly; at m = 0.5 they are about 0.1
            // and 0.23.
            drawLabel(canvas, previousMode, previousLabel, Math.max(0f, 1f - morphProgress * 1.8f));
            drawLabel(canvas, mode, label, Math.max(0f, (morphProgress - 0.35f) / 0.65f));
        } else {
            drawOrb(canvas, mode, 1f);
            drawLabel(canvas, mode, label, 1f);
        }

        // The focus ring traces the pill at 2 dp width, using the same colour rule as the label
        // text.
        if (isFocused()) {
            Paint f = paint;
            f.setStyle(Paint.Style.STROKE);
            f.setColor(isInactive(mode)
                    ? error ? 0xFF7A1F24 : 0xFF04120F
                    : 0xFFF1FAF9);
            f.setAlpha(255);
            f.setStrokeWidth(getResources().getDisplayMetrics().density * 2f);
            canvas.drawRoundRect(bounds, cy, cy, f);
        }
        // Undoes the scale applied above so later drawing on this canvas is not scaled.
        canvas.restoreToCount(save);
    }

    /**
     * Paints one state's pill at the given alpha, clamped to 1 and skipped at 0 or below. Inactive
     * states fill with brandGradient, with LOCKED at two thirds of the alpha (255 becomes 170);
     * other states use a solid fill plus an outline on innerBounds.
     */
    public final void drawOrb(Canvas canvas, OrbState state, float alpha)
    {
        if (alpha <= 0f) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int a = Math.round(Math.min(1f, alpha) * 255f);
        Paint f = paint;
        f.setStyle(Paint.Style.FILL);
        if (isInactive(state)) {
            f.setShader(brandGradient);
            // A white colour lets the shader show unchanged, so only the alpha fades the gradient.
            f.setColor(Color.WHITE);
            f.setAlpha(Math.round(a * (state == OrbState.LOCKED ? 0.6666667f : 1f)));
        } else {
            f.setShader(null);
            f.setColor(0xFF0E2426);
            f.setAlpha(a);
        }
        canvas.drawRoundRect(bounds, cy, cy, f);
        f.setShader(null);

        if (!isInactive(state)) {
            Paint ps = strokePaint;
            ps.setStrokeWidth(getResources().getDisplayMetrics().density * 1.6f);
            // The null check covers a draw before onSizeChanged has built the gradient.
            if (state == OrbState.LOADING && loadingGradient != null) {
                // spinPhase 0.25 turns the sweep 90 degrees about the view centre.
                matrix.setRotate(spinPhase * 360f, cx, cy);
                loadingGradient.setLocalMatrix(matrix);
                ps.setShader(loadingGradient);
            } else {
                ps.setShader(brandGradient);
            }
            ps.setAlpha(a);
            canvas.drawRoundRect(innerBounds,
                    innerBounds.height() / 2f,
                    innerBounds.height() / 2f,
                    ps);
            // Shaders are cleared after each draw so the shared paints don't carry them into
            // drawLabel or the focus ring.
            ps.setShader(null);
        }
    }

    /**
     * Draws an icon and the text side by side, centred as a group, for the given state and alpha.
     * The text colour follows isInactive and error; the icon uses the text colour for inactive
     * states and a fixed accent otherwise.
     */
    public final void drawLabel(Canvas canvas, OrbState state, String text, float alpha)
    {
        if (alpha <= 0f) {
            return;
        }
        float d = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int a = Math.round(Math.min(1f, alpha) * 255f);
        int color = isInactive(state)
                ? error ? 0xFF7A1F24 : 0xFF04120F
                : 0xFFF1FAF9;
        Paint f = paint;
        f.setStyle(Paint.Style.FILL);
        f.setColor(color);
        f.setAlpha(a);
        f.setTextAlign(Paint.Align.LEFT);
        // 15 sp base size; text wider than the view minus 66 dp is scaled down in proportion, so
        // 300 px of text against a 240 px limit gets 0.8 of the size.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, getResources().getDisplayMetrics());
        f.setTextSize(textSize);

        float textWidth = f.measureText(text);
        float maxWidth = getWidth() - 66f * d;
        if (textWidth > maxWidth) {
            f.setTextSize(textSize * maxWidth / textWidth);
            textWidth = maxWidth;
        }
        float iconSize = 22f * d;
        float gap = 10f * d;
        // tx is the icon centre: the group made of the 22 dp icon, the 10 dp gap and the text is
        // centred on cx, and adding 11 dp moves from its left edge to the middle of the icon. The
        // text then starts 21 dp further right, past the other half of the icon and the gap.
        float tx = cx - (gap + iconSize + textWidth) / 2f + 11f * d;
        // Offsetting by the midpoint of ascent and descent centres the glyphs vertically on cy.
        float baseline = cy - (f.descent() + f.ascent()) / 2f;
        canvas.drawText(text, tx + 21f * d, baseline, f);
        f.setStyle(Paint.Style.STROKE);
        f.setStrokeWidth(2.3f * d);
        f.setStrokeCap(Paint.Cap.ROUND);
        f.setStrokeJoin(Paint.Join.ROUND);
        f.setColor(isInactive(state) ? color : 0xFF4FF0B9);
        f.setAlpha(a);
        canvas.save();
        canvas.translate(tx, cy);
        // Draws the first checkProgress share of the check path; an old ON state that is fading
        // out is always drawn whole.
        if (state == OrbState.ON) {
            segmentPath.rewind();
            pathMeasure.getSegment(
                    0f,
                    pathMeasure.getLength() * (state == mode ? checkProgress : 1f),
                    segmentPath,
                    true);
            canvas.drawPath(segmentPath, f);
        } else if (state == OrbState.LOADING) {
            float r = 9f * d;
            arcBounds.set(-r, -r, r, r);
            // The arc length swings between 120 and 260 degrees once per turn while its start
            // rotates, beginning at the top (-90) at phase 0.
            float sweep = (float) Math.sin(spinPhase * Math.PI * 2.0) * 70f + 190f;
            canvas.drawArc(arcBounds, spinPhase * 360f - 90f, sweep, false, f);
        } else {
            // Other states draw an open circle from -45 degrees, leaving a 90 degree gap at the
            // top, with a vertical stroke from 11 dp to 2 dp above the centre through that gap.
            float r = 8f * d;
            arcBounds.set(-r, -r, r, r);
            canvas.drawArc(arcBounds, -45f, 270f, false, f);
            canvas.drawLine(0f, -11f * d, 0f, -2f * d, f);
        }
        canvas.restore();
        // Leaves paint at full alpha; its style stays STROKE until the next user sets it.
        f.setAlpha(255);
    }

    /**
     * Picks a string resource by the ordinal of mode, with ordinal 0 and any ordinal above 3
     * taking the default. The string is stored as both label and content description, so the drawn
     * label and the text read aloud match.
     */
    public final void updateContentDescription()
    {
        int descriptionRes;
        switch (mode.ordinal()) {
            case 1:
                descriptionRes = 2131820853;
                break;
            case 2:
                descriptionRes = 2131820810;
                break;
            case 3:
                descriptionRes = 2131820819;
                break;
            default:
                descriptionRes = 2131820804;
                break;
        }
        String description = getResources().getString(descriptionRes);
        label = description;
        setContentDescription(description);
    }

    @Override
    public final void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Runs on press and release among other state changes; cancelling the running animation
        // lets the new one start from the current scale, so two animators never write to it at
        // once.
        if (pressAnimator != null) {
            pressAnimator.cancel();
        }
        float target = isPressed() ? 0.975f : 1f;
        boolean shouldAnimate = active
                && isShown()
                && NovaAtmosphereView.isAnimationEnabled(getContext());
        // When the view is inactive or hidden, or animation is off, scale jumps straight to its
        // target.
        if (!shouldAnimate) {
            scale = target;
            invalidate();
            return;
        }
        pressAnimator = ValueAnimator.ofFloat(scale, target);
        // Pressing eases in over 100 ms and releasing eases back over 220 ms.
        pressAnimator.setDuration(isPressed() ? 100L : 220L);
        pressAnimator.setInterpolator(new PathInterpolator(0.2f, 0.7f, 0.2f, 1f));
        pressAnimator.addUpdateListener(v -> {
            scale = (float) v.getAnimatedValue();
            invalidate();
        });
        pressAnimator.start();
    }

    public final void updateAnimations()
    {
        if (loadingAnimator == null) {
            return;
        }
        // Cancelled on every call and restarted below only when every condition holds, so any
        // change of visibility or mode stops a stale spin.
        loadingAnimator.cancel();
        boolean shouldAnimate = active
                && mode == OrbState.LOADING
                && isAttachedToWindow()
                && isShown()
                && getWindowVisibility() == View.VISIBLE
                && NovaAtmosphereView.isAnimationEnabled(getContext());
        // Any condition that stops animation also snaps the check draw-in, the mode morph and the
        // press scale to their end values, so a still frame shows the finished state. Leaving
        // LOADING alone does not trigger this.
        if (!active || !isAttachedToWindow() || !isShown() || getWindowVisibility() != View.VISIBLE
                || !NovaAtmosphereView.isAnimationEnabled(getContext())) {
            if (onAnimator != null) {
                onAnimator.cancel();
            }
            checkProgress = 1f;
            if (modeAnimator != null) {
                modeAnimator.cancel();
            }
            modeAnimator = null;
            morphProgress = 1f;
            if (pressAnimator != null) {
                pressAnimator.cancel();
            }
            scale = 1f;
        }
        if (shouldAnimate) {
            loadingAnimator.setDuration(mode == OrbState.LOADING ? 1500L : 12000L);
            loadingAnimator.start();
        }
        invalidate();
    }

    /**
     * OFF and LOCKED share the gradient-filled look; every other state is drawn as the dark
     * outlined pill.
     */
    public static boolean isInactive(OrbState state)
    {
        return state == OrbState.OFF || state == OrbState.LOCKED;
    }

    public OrbState getMode()
    {
        return mode;
    }

    public void setMode(OrbState nextMode)
    {
        // Setting the same mode is ignored, so no morph restarts.
        if (mode == nextMode) {
            return;
        }
        // The previous mode and label must be saved before updateContentDescription, which
        // overwrites label with the new mode's text.
        previousMode = mode;
        previousLabel = label;
        mode = nextMode;
        // Any state other than OFF clears the error colour; OFF keeps whatever setError last set.
        if (nextMode != OrbState.OFF) {
            error = false;
        }
        updateContentDescription();
        updateAnimations();
        if (onAnimator != null) {
            onAnimator.cancel();
        }
        checkProgress = 1f;
        boolean shouldAnimate = active
                && NovaAtmosphereView.isAnimationEnabled(getContext())
                && isShown();
        if (modeAnimator != null) {
            modeAnimator.cancel();
        }
        modeAnimator = null;
        if (!shouldAnimate) {
            // Without animation, morphProgress stays 1, so onDraw shows only the new state at
            // once.
            morphProgress = 1f;
        } else {
            morphProgress = 0f;
            modeAnimator = ValueAnimator.ofFloat(0f, 1f);
            modeAnimator.setDuration(520L);
            modeAnimator.setInterpolator(new PathInterpolator(0.2f, 0.8f, 0.2f, 1f));
            modeAnimator.addUpdateListener(v -> {
                morphProgress = (float) v.getAnimatedValue();
                invalidate();
            });
            modeAnimator.start();
        }
        // For ON, the check mark starts drawing 173 ms into the 520 ms morph and takes 420 ms, so
        // it ends about 593 ms after the change.
        if (mode == OrbState.ON && shouldAnimate) {
            checkProgress = 0f;
            onAnimator = ValueAnimator.ofFloat(0f, 1f);
            onAnimator.setStartDelay(173L);
            onAnimator.setDuration(420L);
            onAnimator.addUpdateListener(v -> {
                checkProgress = (float) v.getAnimatedValue();
                invalidate();
            });
            onAnimator.start();
        }
        // Tells the listener's status view to use its brand gradient only while the mode is ON.
        if (modeListener != null) {
            BrandGradientModeListener listener = (BrandGradientModeListener) modeListener;
            ((NovaStatusTextView) listener.statusView).setBrandGradient(mode == OrbState.ON);
        }
        invalidate();
    }

    public void setLightProgress(float lightProgress)
    {
        // Redraws only when the value actually changes.
        if (this.lightProgress != lightProgress) {
            this.lightProgress = lightProgress;
            invalidate();
        }
    }

    public void setActive(boolean active)
    {
        // Starting or stopping activity re-evaluates every animator.
        this.active = active;
        updateAnimations();
    }

    public void setError(boolean error)
    {
        this.error = error;
        invalidate();
    }

    @Override
    public CharSequence getAccessibilityClassName()
    {
        // Reports the view as a Button so accessibility services announce it as one.
        return Button.class.getName();
    }

    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        updateAnimations();
    }

    @Override
    public final void onDetachedFromWindow()
    {
        // Stops every animator and resets progress, scale and spin to rest values, so a later
        // attach starts from a finished state with the spin at its start.
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        if (onAnimator != null) {
            onAnimator.cancel();
        }
        if (pressAnimator != null) {
            pressAnimator.cancel();
        }
        if (modeAnimator != null) {
            modeAnimator.cancel();
        }
        modeAnimator = null;
        morphProgress = 1f;
        checkProgress = 1f;
        scale = 1f;
        spinPhase = 0f;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // A visibility change of this view or of an ancestor re-evaluates the animations.
        updateAnimations();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        // Hiding or showing the window starts or stops the animations in the same way.
        updateAnimations();
    }

    public void setModeListener(ModeListener listener)
    {
        modeListener = listener;
        // Applies the ON-only brand gradient rule to the status view as soon as a listener is
        // attached, before any later setMode.
        if (listener != null) {
            BrandGradientModeListener brandListener = (BrandGradientModeListener) listener;
            ((NovaStatusTextView) brandListener.statusView).setBrandGradient(mode == OrbState.ON);
        }
    }
}
