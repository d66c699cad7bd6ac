/*
 * A Material bottom navigation bar that paints its own rounded background and a gradient pill
 * behind the selected item, in place of Material's active indicator. Selection changes, layout
 * passes and every draw call updateIndicator. It finds the selected item view, works out the
 * pill's target centre and width in this view's coordinates, and either snaps there or starts a
 * 340 ms animator from the current position. The current values (indicatorCenterX, indicatorWidth)
 * and the target values are shared state, and a NaN current centre means the pill has never been
 * placed and is not drawn. When the bar is detached or hidden, finishAnimation cancels the
 * animator and snaps to the target.
 */
package su.welnenix.vpn;

import app.vpn.ui.AutoSizeRowLayout;
import app.vpn.ui.SlidingNavAnimator;
import app.vpn.ui.XrayProfiles;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarMenuView;

@SuppressLint("RestrictedApi")
public final class NovaSlidingNavigationView extends BottomNavigationView {
    /**
     * Pill gradient end colors, computed once by XrayProfiles.blendColor from fixed inputs. The
     * first color literal is the same one dispatchDraw uses to fill the bar background.
     */
    public static final int INDICATOR_COLOR_START = XrayProfiles.blendColor(0xFF0F1B1D, 0xFF1AE6E6, 0.17f);
    public static final int INDICATOR_COLOR_END = XrayProfiles.blendColor(0xFF0F1B1D, 0xFF4FF0B9, 0.15f);

    public final Paint indicatorPaint;
    /**
     * Spans x 0 to 1 in its own space. dispatchDraw maps it onto the pill through gradientMatrix,
     * so one shader serves every position and width.
     */
    public final LinearGradient indicatorGradient;
    public final Matrix gradientMatrix;
    public final RectF indicatorRect;
    /**
     * Scratch arrays for getLocationInWindow, reused so that each draw does not allocate.
     */
    public final int[] viewLocation;
    public final int[] parentLocation;
    public ValueAnimator indicatorAnimator;
    /**
     * Cached view of the selected item. updateIndicator looks it up again when it is detached,
     * when its id no longer matches, or when the selection changed.
     */
    public View selectedView;
    public int lastSelectedId;
    /**
     * Pill geometry as currently drawn. A NaN centre means the pill has not been placed yet.
     */
    public float indicatorCenterX;
    public float indicatorWidth;
    /**
     * Geometry the pill is heading to. While targetCenterX is NaN, Math.abs of the difference is
     * NaN and fails the "< 0.5" test, so the first updateIndicator call always sets a target.
     */
    public float targetCenterX;
    public float targetWidth;

    public NovaSlidingNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.indicatorGradient = new LinearGradient(
                0.0F,
                0.0F,
                1.0F,
                0.0F,
                INDICATOR_COLOR_START,
                INDICATOR_COLOR_END,
                Shader.TileMode.CLAMP
        );
        this.gradientMatrix = new Matrix();
        this.indicatorRect = new RectF();
        this.viewLocation = new int[2];
        this.parentLocation = new int[2];
        this.indicatorCenterX = Float.NaN;
        this.targetCenterX = Float.NaN;
        // Material's own active indicator is switched off because dispatchDraw paints the pill.
        // Icons are 18 dp rounded to whole pixels, which is 36 px at density 2.
        this.setItemActiveIndicatorEnabled(false);
        this.setItemIconSize(Math.round(dpToPx(18.0F)));
        this.setItemPaddingBottom(0);
    }

    /**
     * Called by the superclass constructor: the items are laid out by AutoSizeRowLayout.
     */
    @Override
    public final NavigationBarMenuView createNavigationBarMenuView(Context context) {
        return new AutoSizeRowLayout(context);
    }

    public final float dpToPx(float dp) {
        return dp * this.getResources().getDisplayMetrics().density;
    }

    /**
     * Ends any running slide and, if a target exists, jumps the pill there, so a cancelled
     * animation never leaves it halfway. Calling it again changes nothing further.
     */
    public final void finishAnimation() {
        if (this.indicatorAnimator != null) {
            this.indicatorAnimator.cancel();
            this.indicatorAnimator = null;
        }

        if (!Float.isNaN(this.targetCenterX)) {
            this.indicatorCenterX = this.targetCenterX;
            this.indicatorWidth = this.targetWidth;
        }

    }

    @Override
    public void setSelectedItemId(int itemId) {
        super.setSelectedItemId(itemId);
        // The superclass may call this before the fields are set up.
        if (this.indicatorPaint != null) {
            this.updateIndicator(true);
        }

    }

    /**
     * Recomputes the pill target from the selected item view, and snaps instead of animating when
     * animate is false or the slide could not be seen. It does nothing while the item view is
     * missing or not yet measured (width 0), and the old target stays in place.
     */
    public final void updateIndicator(boolean animate) {
        int selectedId = this.getSelectedItemId();
        if (this.selectedView == null
                || this.selectedView.getParent() == null
                || this.selectedView.getId() != selectedId
                || this.lastSelectedId != selectedId) {
            this.selectedView = this.findViewById(selectedId);
            this.lastSelectedId = selectedId;
        }

        if (this.selectedView != null && this.selectedView.getWidth() != 0) {
            this.selectedView.getLocationInWindow(this.viewLocation);
            this.getLocationInWindow(this.parentLocation);
            // Centre relative to this bar: an item at window x 240 in a bar at window x 0, with
            // item width 120, gives 240 - 0 + 60 = 300. The pill is 8 dp narrower than the item,
            // so at density 2 it is 120 - 16 = 104 wide.
            float centerX = this.viewLocation[0] - this.parentLocation[0] + (float) this.selectedView.getWidth() * 0.5F;
            float width = (float) this.selectedView.getWidth() - this.dpToPx(8.0F);
            // Skip when the indicator is already at the target.
            if (!(Math.abs(centerX - this.targetCenterX) < 0.5F) || !(Math.abs(width - this.targetWidth) < 0.5F)) {
                this.targetCenterX = centerX;
                this.targetWidth = width;
                // The running animator is cancelled before a new one takes over. The new one
                // starts from the pill's current position, which may be mid-slide.
                if (this.indicatorAnimator != null) {
                    this.indicatorAnimator.cancel();
                }

                // Snap on first placement (there is nothing to slide from), when asked to, or when
                // the bar cannot be seen or animations are off. invalidate redraws the pill at the
                // new spot.
                if (Float.isNaN(this.indicatorCenterX)
                        || !animate
                        || !this.isAttachedToWindow()
                        || !this.isShown()
                        || this.getWindowVisibility() != 0
                        || !XrayProfiles.animationsEnabled(this)) {
                    this.indicatorCenterX = this.targetCenterX;
                    this.indicatorWidth = this.targetWidth;
                    this.invalidate();
                    return;
                }

                // Captured before the animator starts. SlidingNavAnimator receives this view
                // together with these start values.
                final float startCenterX = this.indicatorCenterX;
                final float startWidth = this.indicatorWidth;
                this.indicatorAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
                this.indicatorAnimator.setDuration(340L);
                // Progress runs 0 to 1 over 340 ms along a cubic curve with control points (0.2,
                // 0.8) and (0.2, 1.0). The curve climbs steeply at first and settles slowly.
                this.indicatorAnimator.setInterpolator(new PathInterpolator(0.2F, 0.8F, 0.2F, 1.0F));
                this.indicatorAnimator.addUpdateListener(new SlidingNavAnimator(this, startCenterX, startWidth));
                this.indicatorAnimator.start();
            }

        }
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // Rechecking the target on every draw lets the pill follow the selected item when it
        // moves. When the bar cannot be seen, the slide is finished at once.
        this.updateIndicator(true);
        if (!this.isAttachedToWindow()
                || !this.isShown()
                || this.getWindowVisibility() != 0
                || !XrayProfiles.animationsEnabled(this)) {
            this.finishAnimation();
        }

        // Background: a rounded rectangle across the full width, inset 4 dp top and bottom with 24
        // dp corners, then a 1 dp outline. Insetting by half the stroke keeps the outline's outer
        // edge on the fill's edge.
        float verticalInset = this.dpToPx(4.0F);
        float cornerRadius = this.dpToPx(24.0F);
        float strokeWidth = this.dpToPx(1.0F);
        Paint paint = this.indicatorPaint;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0F1B1D);
        RectF rect = this.indicatorRect;
        rect.set(0.0F, verticalInset, (float) this.getWidth(), (float) this.getHeight() - verticalInset);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFF1D3133);
        float halfStroke = strokeWidth / 2.0F;
        rect.inset(halfStroke, halfStroke);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        // The pill sits 8 dp from the top and bottom with 20 dp corners. The gradient's unit span
        // is scaled to the pill width and shifted to its left edge: a pill from x 100 to 180 gets
        // scale 80 and offset 100, so the colors run exactly across it. Math.max keeps the scale
        // at least 1 for a zero-width pill.
        if (!Float.isNaN(this.indicatorCenterX)) {
            float left = this.indicatorCenterX - this.indicatorWidth * 0.5F;
            float top = this.dpToPx(8.0F);
            float centerX = this.indicatorCenterX;
            float width = this.indicatorWidth;
            float bottom = (float) this.getHeight() - this.dpToPx(8.0F);
            rect.set(left, top, centerX + width * 0.5F, bottom);
            Matrix matrix = this.gradientMatrix;
            matrix.setScale(Math.max(1.0F, rect.width()), 1.0F);
            matrix.postTranslate(rect.left, 0.0F);
            LinearGradient gradient = this.indicatorGradient;
            gradient.setLocalMatrix(matrix);
            paint.setShader(gradient);
            canvas.drawRoundRect(rect, this.dpToPx(20.0F), this.dpToPx(20.0F), paint);
            paint.setShader(null);
        }

        // Items are drawn after the background and the pill so that they sit on top.
        super.dispatchDraw(canvas);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // When the bounds changed, the pill jumps to the new spot rather than sliding from
        // coordinates that no longer apply.
        this.updateIndicator(!changed);
    }

    @Override
    public final void onDetachedFromWindow() {
        this.finishAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A visibility of 0 is View.VISIBLE, and any other value ends the slide.
        if (visibility != 0) {
            this.finishAnimation();
        }

    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != 0) {
            this.finishAnimation();
        }

    }
}
