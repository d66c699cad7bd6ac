/*
 * Sets up a Material button at construction time: zero letter spacing, uniform text auto-sizing in
 * 1sp steps, and the press animation from XrayProfiles.
 */
package su.welnenix.vpn;

import app.vpn.ui.XrayProfiles;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.android.material.button.MaterialButton;

/**
 * Material button whose text shrinks uniformly between 14sp and 11sp to
 * fit the button instead of being cut off.
 */
public final class NovaCompactButton extends MaterialButton {

    public NovaCompactButton(
            Context context,
            AttributeSet attributeSet
    ) {
        super(context, attributeSet);

        setLetterSpacing(0f);
        // The unit passed below is sp, so these numbers are scaled sizes, not pixels.
        int minPx = 11;
        int maxPx = 14;
        int stepPx = 1;
        if (Build.VERSION.SDK_INT >= 27) {
            setAutoSizeTextTypeUniformWithConfiguration(
                    minPx,
                    maxPx,
                    stepPx,
                    TypedValue.COMPLEX_UNIT_SP
            );
        } else {
            setAutoSizeTextTypeUniformWithConfiguration(
                    minPx,
                    maxPx,
                    stepPx,
                    TypedValue.COMPLEX_UNIT_SP
            );
        }
        // Applied after the text setup, on the fully configured button.
        XrayProfiles.applyPressAnimation(this);
    }
}
