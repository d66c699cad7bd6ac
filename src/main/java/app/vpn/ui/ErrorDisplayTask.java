/*
 * Puts a failed profile request's error back into its bottom sheet, but only while that request is
 * current and the sheet is showing, re-enabling the controls and restoring the button label.
 */
package app.vpn.ui;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class ErrorDisplayTask implements Runnable {

        public final MainActivity target;
        public final BottomSheetDialog dialog;
        public final long timestamp;
        public final long sessionId;
        public final String tag;
        public final BottomSheetDialog currentDialog;
        public final TextInputEditText input;
        public final MaterialButton button;
        public final TextInputLayout inputLayout;
        public final Exception error;

        public ErrorDisplayTask(
            MainActivity target,
            BottomSheetDialog dialog,
            long timestamp,
            long sessionId,
            String tag,
            BottomSheetDialog currentDialog,
            TextInputEditText input,
            MaterialButton button,
            TextInputLayout inputLayout,
            Exception error
        ) {
            this.target = target;
            this.dialog = dialog;
            this.timestamp = timestamp;
            this.sessionId = sessionId;
            this.tag = tag;
            this.currentDialog = currentDialog;
            this.input = input;
            this.button = button;
            this.inputLayout = inputLayout;
            this.error = error;
        }

        @Override
        public final void run() {
            long sessionId = this.sessionId;
            String tag = this.tag;
            MainActivity main = this.target;
            // dialog, timestamp, sessionId and tag identify the request; a newer request or
            // session makes this result stale, and it is dropped.
            if (!main.isDialogRequestCurrent(dialog, timestamp, sessionId, tag)) {
                return;
            }
            // currentDialog is checked separately from dialog, and a dismissed sheet is left
            // unchanged.
            if (!currentDialog.isShowing()) {
                return;
            }
            // Input and button are re-enabled so the form can be resubmitted after the error
            // appears.
            input.setEnabled(true);
            button.setEnabled(true);
            button.setText(R.string.action_open_profile);
            String message = main.errorMessage(error);
            inputLayout.setError(message);
        }
    }
