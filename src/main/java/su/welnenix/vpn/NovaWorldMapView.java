/*
 * Draws a drawable inside a 2:1 box centred in the view, over a thin grid of 5 vertical and 3
 * horizontal lines, with tint and alpha set by the OrbState mode. frameCallback is posted only in
 * LOADING, while the view is active, sized, attached and visible and animations are enabled; in
 * LOADING the drawable's alpha follows phase. Active, mode, size, attach and visibility changes
 * all go through scheduleFrame. It removes any pending callback first and posts one only when
 * canAnimate holds, so at most one is queued.
 */
package su.welnenix.vpn;

import app.vpn.ui.FrameTask;
import app.vpn.ui.OrbState;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public final class NovaWorldMapView extends View {
    public static final int DEFAULT_VALUE = 0;
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path gridPath = new Path();
    public final Drawable icon;
    public final FrameTask frameCallback;
    public boolean active;
    public OrbState mode;
    public float phase;
    /**
     * Uptime recorded each time scheduleFrame posts a frame.
     */
    public long lastFrameTime;

    public NovaWorldMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mode = OrbState.OFF;
        frameCallback = new FrameTask(4, this);
        // mutate() gives this view its own drawable state, so the tint and alpha set here do not
        // change other users of the same resource.
        icon = ContextCompat.getDrawable(context, 2131165445).mutate();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // mode is OFF at this point, so the constructor always applies the second tint.
        icon.setTint(mode == OrbState.ON ? 0xFF60CCA0 : 0xFF388B6C);
    }

    /**
     * Every condition must hold. Each change to one of them reaches scheduleFrame, which stops
     * posting once this returns false.
     */
    public final boolean canAnimate() {
        return active && mode == OrbState.LOADING && getWidth() > 0 && getHeight() > 0 && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE && NovaAtmosphereView.isAnimationEnabled(getContext());
    }

    public final void scheduleFrame() {
        final FrameTask callback = frameCallback;
        // Removing first keeps at most one frame queued, however often this is called.
        removeCallbacks(callback);
        if (canAnimate()) {
            lastFrameTime = SystemClock.uptimeMillis();
            post(callback);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        scheduleFrame();
    }

    public void setMode(OrbState mode) {
        if (this.mode != mode) {
            this.mode = mode;
            int tint;
            if (mode == OrbState.ON) {
                tint = 0xFF60CCA0;
            } else {
                tint = 0xFF388B6C;
            }

            icon.setTint(tint);
            scheduleFrame();
            invalidate();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleFrame();
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(frameCallback);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        scheduleFrame();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        scheduleFrame();
    }

    @Override
    public final void onSizeChanged(int width, int height, int mapWidth, int mapHeight) {
        // The map keeps a 2:1 aspect ratio and is centered in the view.
        mapWidth = Math.min(width, Math.round((float) height * 2.0F));
        // The box width is capped at twice the height: a 1000 × 300 view gives a 600 × 300 box at
        // left 200, top 0.
        mapHeight = mapWidth / 2;
        int left = (width - mapWidth) / 2;
        int top = (height - mapHeight) / 2;
        int right = left + mapWidth;
        int bottom = top + mapHeight;
        icon.setBounds(left, top, right, bottom);
        final Path path = gridPath;
        path.rewind();

        // Grid lines sit at each sixth across (5 lines) and each quarter down (3 lines). They are
        // built once per size and redrawn from the path.
        for (int column = 1; column < 6; ++column) {
            final float x = (float) mapWidth * (float) column / 6.0F + (float) left;
            path.moveTo(x, (float) top);
            path.lineTo(x, (float) bottom);
        }

        for (int row = 1; row < 4; ++row) {
            final float y = (float) mapHeight * (float) row / 4.0F + (float) top;
            path.moveTo((float) left, y);
            path.lineTo((float) right, y);
        }

        // A size change from zero to non-zero can make canAnimate true.
        scheduleFrame();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final Paint paint = gridPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.getResources().getDisplayMetrics().density * 0.5F);
        paint.setColor(308674513);
        canvas.drawPath(gridPath, paint);
        int alpha;
        if (mode == OrbState.LOADING) {
            // Pulses between 145 and 205 around 175: phase 0.25 gives 205 and phase 0.75 gives
            // 145.
            alpha = Math.round((float) Math.sin(phase * Math.PI * 2.0) * 30.0F + 175.0F);
        } else if (mode == OrbState.ON) {
            alpha = 220;
        } else {
            alpha = 170;
        }

        final Drawable drawable = icon;
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
    }
}
