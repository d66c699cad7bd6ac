/*
 * Draws a small flag tile for a two-letter country code and stays GONE until a valid code is set.
 * setCountryCode trims and upper-cases the input, rejects anything that is not exactly two
 * characters, and redraws only when the stored code changes. onDraw clips to a rounded rectangle
 * and paints stripes or an off-centre cross for seven known codes. Any other code gets a grey tile
 * showing the code in bold text. The tile is then outlined, and each helper sets the shared
 * paint's colour before it fills.
 */
package su.welnenix.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public final class CountryFlagView extends View
{
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path flagPath = new Path();
    public final RectF bounds = new RectF();

    /**
     * Always empty or exactly two upper-case characters, as setCountryCode enforces.
     */
    public String countryCode = "";

    public CountryFlagView(MainActivity activity)
    {
        super(activity);
        // No code yet: hidden until setCountryCode gets one.
        setVisibility(GONE);
    }

    public CountryFlagView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setCountryCode(String code)
    {
        // Null becomes empty; " de " becomes "DE", while "D" or "DEU" fail the length check,
        // become empty and hide the view.
        String next = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        if (next.length() != 2) {
            next = "";
        }
        // Repeating the same code skips the visibility change and the redraw.
        if (next.equals(countryCode)) {
            return;
        }
        countryCode = next;
        setVisibility(next.isEmpty() ? GONE : VISIBLE);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        bounds.set(0f, 0f, getWidth(), getHeight());
        // The corner radius is 23% of the shorter side, e.g. 5.06 px on a 22 px tall tile.
        float radius = Math.min(getWidth(), getHeight()) * 0.23f;
        // The path is rebuilt on every draw because the size may have changed since the last one.
        flagPath.reset();
        flagPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        // The clip keeps the stripe and cross rectangles inside the rounded corners.
        canvas.clipPath(flagPath);
        if ("DE".equals(countryCode)) {
            drawHorizontalStripes(canvas,
                    Color.rgb(25, 25, 25),
                    Color.rgb(207, 35, 47),
                    Color.rgb(255, 206, 0));
        } else if ("NL".equals(countryCode)) {
            drawHorizontalStripes(canvas,
                    Color.rgb(174, 28, 40),
                    Color.WHITE,
                    Color.rgb(33, 70, 139));
        } else if ("FR".equals(countryCode)) {
            int left = Color.rgb(0, 85, 164);
            int right = Color.rgb(239, 65, 53);
            // Vertical tricolours use thirds of the width, and the last stripe ends exactly at the
            // view width.
            float width = getWidth() / 3f;
            drawVerticalStripe(canvas, 0f, left, width);
            drawVerticalStripe(canvas, width, Color.WHITE, width * 2f);
            drawVerticalStripe(canvas, width * 2f, right, getWidth());
        } else if ("IT".equals(countryCode)) {
            int left = Color.rgb(0, 146, 70);
            int right = Color.rgb(206, 43, 55);
            float width = getWidth() / 3f;
            drawVerticalStripe(canvas, 0f, left, width);
            drawVerticalStripe(canvas, width, Color.WHITE, width * 2f);
            drawVerticalStripe(canvas, width * 2f, right, getWidth());
        } else if ("RU".equals(countryCode)) {
            drawHorizontalStripes(canvas,
                    Color.WHITE,
                    Color.rgb(0, 57, 166),
                    Color.rgb(213, 43, 30));
        } else if ("FI".equals(countryCode)) {
            drawCross(canvas,
                    Color.WHITE,
                    Color.rgb(0, 47, 108));
        } else if ("SE".equals(countryCode)) {
            drawCross(canvas,
                    Color.rgb(0, 106, 167),
                    Color.rgb(254, 204, 2));
        } else {
            // Fallback for any other valid code: a grey fill with the code centred in white bold
            // text at 48% of the height.
            paint.setColor(Color.rgb(74, 69, 63));
            canvas.drawRect(bounds, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(getHeight() * 0.48f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the glyphs vertically.
            float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(countryCode, getWidth() / 2f, baseline, paint);
        }
        canvas.restoreToCount(save);
        // The outline is at least 1 px wide, black at alpha 42, and drawn after the clip is
        // restored; paint then goes back to FILL, which the stripe and text drawing rely on.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        paint.setColor(Color.argb(42, 0, 0, 0));
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawHorizontalStripes(Canvas canvas, int top, int middle, int bottom)
    {
        // Three equal bands; the last one ends at the full height.
        float height = getHeight() / 3f;
        drawHorizontalStripe(canvas, 0f, top, height);
        drawHorizontalStripe(canvas, height, middle, height * 2f);
        drawHorizontalStripe(canvas, height * 2f, bottom, getHeight());
    }

    /**
     * The vertical bar is 3/18 of the width and centred at 5.5/18 of it, and the horizontal bar is
     * 3/11 of the height and centred vertically. Example: a 36 x 22 px view gives a vertical bar
     * from x 8 to 14 and a horizontal bar from y 8 to 14.
     */
    public final void drawCross(Canvas canvas, int background, int cross)
    {
        float width = getWidth();
        float height = getHeight();
        float stripeWidth = width * 3f / 18f;
        float stripeHeight = height * 3f / 11f;
        float stripeLeft = width * 5.5f / 18f - stripeWidth / 2f;
        float stripeTop = (height - stripeHeight) / 2f;
        paint.setColor(background);
        canvas.drawRect(0f, 0f, width, height, paint);
        paint.setColor(cross);
        canvas.drawRect(stripeLeft, 0f, stripeLeft + stripeWidth, height, paint);
        canvas.drawRect(0f, stripeTop, width, stripeTop + stripeHeight, paint);
    }

    public final void drawHorizontalStripe(Canvas canvas, float top, int color, float bottom)
    {
        paint.setColor(color);
        canvas.drawRect(0f, top, getWidth(), bottom, paint);
    }

    public final void drawVerticalStripe(Canvas canvas, float left, int color, float right)
    {
        paint.setColor(color);
        canvas.drawRect(left, 0f, right, getHeight(), paint);
    }
}
