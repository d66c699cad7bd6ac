/*
 * Adapts a TextWatcher to one of two jobs, chosen by the constructor. Mode 0 clears the error on a
 * TextInputLayout whenever the linked input's text changes while that input is enabled. Mode 1
 * reruns a ListRenderer on each change as long as the held list is non-empty. The fields target
 * and watched hold different types in each mode and are cast back in onTextChanged, so a mode must
 * stay paired with its field contents. The before and after callbacks reach only empty private
 * hooks, so onTextChanged is the only callback with an effect.
 */
package app.vpn.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public final class ErrorClearingWatcher implements TextWatcher {

    /**
     * Set to 0 for the error-clearing form and 1 for the list form; any value other than 0 takes
     * the list branch in every callback.
     */
    public final int mode;

    public final Object target;
    public final Object watched;

    public ErrorClearingWatcher(
            LinkedInputEditText input,
            TextInputLayout layout
    ) {
        this.mode = 0;
        this.target = input;
        this.watched = layout;
    }

    public ErrorClearingWatcher(
            ArrayList<?> allInputs,
            ListRenderer clearButtons
    ) {
        this.mode = 1;
        this.watched = allInputs;
        this.target = clearButtons;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int addCount) {
        switch (mode) {
            case 0: {
                onEditBefore(start, count, addCount, s);
                break;
            }

            default: {
                onEditStart(null);
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0: {
                final LinkedInputEditText input = (LinkedInputEditText) target;
                TextInputLayout layout = (TextInputLayout) watched;

                // An error shown while the input is disabled stays until a text change arrives
                // with the input enabled.
                if (input.isEnabled()) {
                    layout.setError(null);
                }
                break;
            }

            default: {
                ArrayList<?> all = (ArrayList<?>) watched;

                // The list is read at each change rather than at construction, so an empty list
                // skips the render and a list that gains items later starts triggering it.
                if (!all.isEmpty()) {
                    ((ListRenderer) target).run();
                }
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (mode) {
            case 0: {
                onEditAfter(0, 0, 0, null);
                break;
            }

            default: {
                onEditEnd(null);
            }
        }
    }

    private void onEditBefore(int start, int count, int addCount, CharSequence s) {
    }

    private void onEditAfter(int start, int before, int count, CharSequence s) {
    }

    private void onEditStart(Editable s) {
    }

    private void onEditEnd(Editable s) {
    }
}
