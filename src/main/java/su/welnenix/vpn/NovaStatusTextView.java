/*
 * A text view that picks its own text size at measure time. It starts from a base size in sp and
 * scales it down so the text fits the width it is given; with wrapWords, each single word must fit
 * instead. The XML constructor takes the base from an sp textSize attribute and otherwise uses 38
 * sp, while the code constructor uses 15 sp with word wrapping. Because the size depends on the
 * text, every text change requests a new layout. With brandGradient on, onDraw paints the text
 * with a gradient spanning the first line.
 */
package su.welnenix.vpn;

import app.vpn.ui.XrayProfiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

public final class NovaStatusTextView extends AppCompatTextView {
    public final boolean wrapWords;
    public final float baseTextSize;
    /**
     * Scratch paint, copied from the text paint on each measure, so that trial sizes do not change
     * the paint used for drawing.
     */
    public final Paint measurePaint;
    public LinearGradient gradientShader;
    /**
     * First-line bounds the cached gradient was built for. A new gradient is made only when they
     * change.
     */
    public float cachedLineLeft;
    public float cachedLineRight;
    public boolean brandGradient;

    public NovaStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        measurePaint = new Paint();
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
        TypedValue typedValue = attributes.peekValue(0);
        float textSize;
        // Only an sp dimension is taken as the base, since onMeasure converts the base from sp. A
        // px or dp value, or no value at all, falls back to 38 sp.
        if (typedValue != null && typedValue.type == TypedValue.TYPE_DIMENSION && typedValue.getComplexUnit() == TypedValue.COMPLEX_UNIT_SP) {
            textSize = TypedValue.complexToFloat(typedValue.data);
        } else {
            textSize = 38.0F;
        }

        baseTextSize = textSize;
        attributes.recycle();
        wrapWords = false;
        setTypeface(ResourcesCompat.getFont(context, 2131230724));
    }

    public NovaStatusTextView(MainActivity activity) {
        super(activity, null);
        measurePaint = new Paint();
        baseTextSize = 15.0F;
        wrapWords = true;
        setTypeface(ResourcesCompat.getFont(activity, 2131230724));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width inside the compound padding. Sizing is skipped when it is not positive or when the
        // width is unconstrained, and the current size is kept.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (availableWidth > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Sizing always restarts from the base size, so a text that needed shrinking does not
            // make later texts smaller too.
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, baseTextSize, getResources().getDisplayMetrics());
            TextPaint textPaint = getPaint();
            Paint paint = measurePaint;
            paint.set(textPaint);
            paint.setTextSize(textSize);
            float textWidth;
            // With wrapping only the widest word has to fit, since lines may break between words.
            // Without it the whole text must fit on one line. Empty text measures 0 and keeps the
            // base size.
            if (wrapWords) {
                textWidth = 0.0F;
                String[] words = getText().toString().split("\\s+");

                for (String word : words) {
                    textWidth = Math.max(textWidth, paint.measureText(word));
                }
            } else {
                textWidth = paint.measureText(getText().toString());
            }

            // Shrink the text so that it fits the available width.
            if (textWidth > availableWidth) {
                // Scales the size in proportion, aiming 2 px short of the space: 300 px available
                // and 400 px measured at 45 px gives 298 × 45 / 400 = 33.5 px.
                textSize = (availableWidth - 2.0F) * textSize / textWidth;
            }

            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The size fitted in onMeasure depends on the text, so a new text is measured again even when
     * TextView would keep the old height (a short text after a long one shrunk to one line).
     */
    @Override
    public final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    public void setBrandGradient(boolean enabled) {
        if (brandGradient != enabled) {
            brandGradient = enabled;
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        LinearGradient gradientShader;
        if (brandGradient && layout != null && layout.getLineCount() > 0) {
            float lineLeft = layout.getLineLeft(0);
            float lineRight = layout.getLineRight(0);
            // The gradient spans the first line from its left edge to its right edge, and the max
            // keeps the span at least 1 px when the line is empty. The XrayProfiles.PALETTE colors
            // are spaced evenly because positions is null.
            if (this.gradientShader == null || lineLeft != this.cachedLineLeft || lineRight != this.cachedLineRight) {
                this.gradientShader = new LinearGradient(lineLeft, 0.0F, Math.max(lineLeft + 1.0F, lineRight), 0.0F, XrayProfiles.PALETTE, null, Shader.TileMode.CLAMP);
                this.cachedLineLeft = lineLeft;
                this.cachedLineRight = lineRight;
            }
            gradientShader = this.gradientShader;
        } else {
            gradientShader = null;
        }

        // The shader is set on every draw, so turning brandGradient off removes it again.
        getPaint().setShader(gradientShader);
        super.onDraw(canvas);
    }
}
