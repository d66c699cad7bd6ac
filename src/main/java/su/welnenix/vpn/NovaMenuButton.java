/*
 * Adds no behaviour to MaterialButton; only its type sets it apart from other buttons.
 */
package su.welnenix.vpn;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

/**
 * A menu button of the main screen. ThemeTinter gives its icon the accent color instead of the
 * label color.
 */
public final class NovaMenuButton extends MaterialButton {
    public NovaMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
