/*
 * NovaSurfaceCard subclass with helpers for converting dp to pixels and building plain text
 * labels.
 */
package app.vpn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import su.welnenix.vpn.NovaSurfaceCard;

public final class SurfaceCard extends NovaSurfaceCard {
    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel: a density of 2.75 and 3 dp give 8.25, so 8.
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    public final TextView createLabel(String str, int size, int weight) {
        TextView tv = new TextView(getContext());
        tv.setText(str);
        tv.setTextSize(size);
        // The weight argument is passed to ResourcesCompat.getFont as a font resource id.
        tv.setTypeface(ResourcesCompat.getFont(getContext(), weight));
        tv.setTextColor(getContext().getColor(2131034903));
        tv.setIncludeFontPadding(false);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, which keeps the label out of accessibility
        // services.
        tv.setImportantForAccessibility(2);
        return tv;
    }

    public SurfaceCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
