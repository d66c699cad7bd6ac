/*
 * Turns the keyboard's done action into an action on target. Kinds 0 and 1 click a MaterialButton,
 * and any other kind submits the ExclusionListController's input. Other IME actions return false.
 */
package app.vpn.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/** Handles the IME done action of input fields. */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    /**
     * A MaterialButton for kinds 0 and 1, and an ExclusionListController otherwise; the casts in
     * onEditorAction depend on this.
     */
    public final Object target;

    public EditorActionHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (kind) {
            case 0:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((MaterialButton) target).performClick();
                    // Returning true consumes the action, so the IME does not also apply its
                    // default handling.
                    return true;
                }
                // Any action other than done is left to the default handling.
                return false;
            case 1:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((MaterialButton) target).performClick();
                    return true;
                }
                return false;
            default:
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                ((ExclusionListController) target).submitInput();
                return true;
        }
    }
}
