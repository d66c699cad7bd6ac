/*
 * A text input that passes its enabled state on to an optional linked button, so enabling or
 * disabling the field does the same to that button.
 */
package app.vpn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class LinkedInputEditText extends TextInputEditText {
    @Nullable
    public MaterialButton linkedButton;

    public LinkedInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // linkedButton is assigned from outside after construction; while it is null, only the
        // field itself changes.
        View button = linkedButton;
        if (button != null) button.setEnabled(enabled);
    }
}
