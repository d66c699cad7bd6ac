/*
 * Attach-state listener that removes itself after one use: mode 0 resets a view when it leaves the
 * window, and any other mode requests insets once the view is attached.
 */
package app.vpn.ui;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final int mode;

    public AttachStateListener(int mode) {
        this.mode = mode;
    }

    private final void attachStub(View view) {
    }

    private final void detachStub(View view) {
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        switch (mode) {
            case 0:
                return;
            default:
                view.removeOnAttachStateChangeListener(this);
                ViewCompat.requestApplyInsets(view);
                return;
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (mode) {
            case 0:
                // The running animation is cancelled before alpha and translation are reset, so it
                // cannot overwrite the reset values afterwards.
                view.animate().cancel();
                view.setAlpha(1.0f);
                view.setTranslationY(0.0f);
                view.removeOnAttachStateChangeListener(this);
                return;
            default:
                return;
        }
    }
}
