/*
 * Picks a title text size on every measure pass. It lays the text out with a scratch paint at
 * falling sizes and keeps the first size that fits, then lets the text view measure at that size.
 */
package su.welnenix.vpn;

import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A sheet row title that shrinks in 1sp steps from its largest to its smallest size until it fits
 * within its maximum number of lines; at the smallest size the rest is ellipsized.
 */
public final class NovaSheetTitleView extends AppCompatTextView {
    /**
     * Both bounds are in sp; each step is converted to pixels with the display metrics.
     */
    public final float maxTextSize;
    public final float minTextSize;

    public NovaSheetTitleView(MainActivity activity, float maxTextSize, float minTextSize) {
        super(activity);
        this.maxTextSize = maxTextSize;
        this.minTextSize = minTextSize;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Only a bounded width can shrink the text, as in NovaStatusTextView.
        if (availableWidth > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            float size = maxTextSize;
            // A copy of the paint, so trying sizes leaves the view's own paint unchanged.
            TextPaint paint = new TextPaint(getPaint());
            // Example: with max 20 and min 14, and text that needs 16 to fit, sizes 20 to 17
            // overflow and 16 fits and breaks the loop. If no size fits, the loop ends at 14
            // without testing it.
            for (; size > minTextSize; size -= 1.0F) {
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
                CharSequence text = getText();
                if (StaticLayout.Builder.obtain(text, 0, text.length(), paint, availableWidth).build().getLineCount() <= getMaxLines()) {
                    break;
                }
            }
            // Math.max raises a result below the minimum back up to it, for example when the
            // bounds differ by a fraction: max 20 and min 14.5 end the loop at 14.
            float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Math.max(size, minTextSize), getResources().getDisplayMetrics());
            // setTextSize requests another layout, so it is called only on a change.
            if (sizePx != getTextSize()) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
