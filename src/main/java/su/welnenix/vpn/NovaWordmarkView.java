/*
 * Draws single-line text whose last word, the part after the final space, is colored by a
 * gradient, with two optional animations. reveal fades and lifts the letters in one after another,
 * and sweep moves a highlight band across the last word. With reveal at 1 and sweep negative,
 * which are the defaults, TextView draws the text with the gradient as its shader; otherwise
 * onDraw draws each glyph itself. Text without a space, with a trailing space or spread over
 * several lines is drawn plainly. setReveal and setSweep invalidate only when the value changes.
 */
package su.welnenix.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public final class NovaWordmarkView extends AppCompatTextView {
    public final Matrix gradientMatrix;
    /**
     * Defined over x 0 to 1 with stops at 0, 0.5 and 1. onDraw scales and moves it through
     * gradientMatrix to form the sweep band.
     */
    public final LinearGradient highlightGradient;
    public LinearGradient sweepGradient;
    /**
     * Line geometry the cached sweepGradient was built for. These are NaN until the first build.
     */
    public float cachedLineLeft = Float.NaN;
    public float cachedPrimaryX = Float.NaN;
    public float cachedLineRight = Float.NaN;
    public float reveal = 1.0F;
    public float sweep = -1.0F;

    public NovaWordmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gradientMatrix = new Matrix();
        int[] colors = new int[]{16777215, -1929379841, 16777215};
        float[] positions = new float[]{0.0F, 0.5F, 1.0F};
        highlightGradient = new LinearGradient(0.0F, 0.0F, 1.0F, 0.0F, colors, positions, Shader.TileMode.CLAMP);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        CharSequence text = getText();
        // No space gives 0 and a trailing space gives the text length, and both cases fall back to
        // plain drawing below.
        int wordStart = text.toString().lastIndexOf(' ') + 1;
        if (layout == null || layout.getLineCount() != 1 || wordStart <= 0 || wordStart >= text.length()) {
            getPaint().setShader(null);
            super.onDraw(canvas);
            return;
        }

        float lineLeft = layout.getLineLeft(0);
        float primaryHorizontal = layout.getPrimaryHorizontal(wordStart);
        float lineRight = layout.getLineRight(0);
        if (sweepGradient == null
                || lineLeft != cachedLineLeft
                || primaryHorizontal != cachedPrimaryX
                || lineRight != cachedLineRight) {
            // split is where the last word starts, as a fraction of the line: a line from 0 to 200
            // with the word at 120 gives 0.6, so the stops are 0, 0.6, 0.6, 0.8 and 1. The
            // repeated first color holds solid up to the word, and the other colors run across the
            // word.
            float split = Math.max(0.0F, Math.min(1.0F, (primaryHorizontal - lineLeft) / Math.max(1.0F, lineRight - lineLeft)));
            sweepGradient = new LinearGradient(
                    lineLeft,
                    0.0F,
                    Math.max(lineLeft + 1.0F, lineRight),
                    0.0F,
                    new int[]{-918791, -918791, -15014170, -11538247, -2819983},
                    new float[]{0.0F, split, split, (split + 1.0F) / 2.0F, 1.0F},
                    Shader.TileMode.CLAMP
            );
            cachedLineLeft = lineLeft;
            cachedPrimaryX = primaryHorizontal;
            cachedLineRight = lineRight;
        }

        LinearGradient sweepGradient = this.sweepGradient;
        // Steady state: TextView draws with the shader. The whole text gets it, and the part
        // before the last word shows the first color.
        if (reveal >= 1.0F && sweep < 0.0F) {
            getPaint().setShader(sweepGradient);
            super.onDraw(canvas);
            return;
        }

        Paint paint = getPaint();
        int save = canvas.save();
        // These are the same offsets TextView applies before drawing its layout, so per-letter
        // positions taken from the layout line up.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        float baseline = layout.getLineBaseline(0);
        float lift = getTextSize() * 0.32F;
        int length = text.length();

        // Letters fade in and rise into place one after another.
        for (int letterIndex = 0; letterIndex < length; ++letterIndex) {
            if (!Character.isWhitespace(text.charAt(letterIndex))) {
                // Each letter needs 4 letter-steps of reveal. With 10 letters, reveal 0.5 gives 7,
                // so letter 0 is complete, letter 5 is halfway and letter 7 is not drawn yet. At
                // reveal 1 the last letter reaches (14 - 9) / 4, clamped to 1.
                float letterProgress = Math.max(0.0F, Math.min(1.0F, (reveal * (float) (length + 4) - (float) letterIndex) / 4.0F));
                if (!(letterProgress <= 0.0F)) {
                    float inverse = 1.0F - letterProgress;
                    // Cubic ease-out: progress 0.5 gives 0.875, which means alpha 223 and an
                    // offset of 0.125 × lift below the baseline, 1.6 px for 40 px text.
                    float eased = 1.0F - inverse * inverse * inverse;
                    float charX = layout.getPrimaryHorizontal(letterIndex);
                    // Letters before the last word use the plain text color. Alpha is set after
                    // setColor, because setColor also sets alpha and would replace it.
                    paint.setShader(letterIndex >= wordStart ? sweepGradient : null);
                    paint.setColor(getCurrentTextColor());
                    paint.setAlpha(Math.round(255.0F * eased));
                    canvas.drawText(text, letterIndex, letterIndex + 1, charX, baseline + (1.0F - eased) * lift, paint);
                }
            }
        }

        if (sweep >= 0.0F && reveal >= 1.0F) {
            // The band is 60% of the word's width and travels from just left of the word at sweep
            // 0 to just right of it at sweep 1. A word at 100 with width 50 gives a 30 px band at
            // 70–100 at sweep 0, 110–140 at 0.5 and 150–180 at 1. The word is drawn a second time
            // over itself through this band.
            float suffixStart = layout.getPrimaryHorizontal(wordStart);
            float suffixWidth = layout.getLineRight(0) - suffixStart;
            float highlightWidth = Math.max(1.0F, suffixWidth * 0.6F);
            Matrix gradientMatrix = this.gradientMatrix;
            gradientMatrix.setScale(highlightWidth, 1.0F);
            gradientMatrix.postTranslate(suffixStart - highlightWidth + (suffixWidth + highlightWidth) * sweep, 0.0F);
            LinearGradient highlightGradient = this.highlightGradient;
            highlightGradient.setLocalMatrix(gradientMatrix);
            paint.setShader(highlightGradient);
            paint.setAlpha(255);
            canvas.drawText(text, wordStart, length, suffixStart, baseline, paint);
        }

        // The paint is returned to no shader and full alpha, since it is the TextView's own paint.
        paint.setShader(null);
        paint.setAlpha(255);
        canvas.restoreToCount(save);
    }

    public void setReveal(float value) {
        // Clamped to 0–1. sweep, by contrast, is stored unclamped, and any negative value turns
        // the band off.
        value = Math.max(0.0F, Math.min(1.0F, value));
        if (value != reveal) {
            this.reveal = value;
            this.invalidate();
        }

    }

    public void setSweep(float value) {
        if (value != sweep) {
            this.sweep = value;
            this.invalidate();
        }

    }
}
