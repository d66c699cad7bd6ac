package app.vpn.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Show-time setup for bottom sheets: a transparent backdrop and the expanded state, plus a row
 * entrance animation in mode 0.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {

	/** Mode 0 also animates the rows of the sheet's list in; other modes only set the sheet up. */
	public final int      mode;
	/** The dialog this listener sets up. */
	public final BottomSheetDialog dialog;

	public DialogShowListener(BottomSheetDialog dialog, int mode) {
		this.mode   = mode;
		this.dialog = dialog;
	}

	@Override
	public final void onShow(DialogInterface d) {
		switch (mode) {
			case 0:
				{
					// Transparent backdrop, then stagger-animate the list rows (pre-hiding each so the
					// animation has a start state).
					View bs = dialog.findViewById(2131296416);
					if (bs != null) {
						bs.setBackgroundColor(Color.TRANSPARENT);
						BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bs);
						behavior.setSkipCollapsed(true);
						behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
						LinearLayout list = dialog.findViewById(2131296620);
						// This check comes before any row is hidden, so a skipped animation never
						// leaves rows invisible.
						if (list == null || !XrayProfiles.animationsEnabled(list) || !list.isAttachedToWindow()) return;
						for (int i = 0; i < list.getChildCount(); i++) {
							View row = list.getChildAt(i);
							row.setAlpha(0f);
							// Rows start 10 dp below their place, e.g. 27.5 px at density 2.75.
							row.setTranslationY(row.getResources().getDisplayMetrics().density * 10);
							// The delay is 18 ms per row, capped at the fifth row. Rows 0–4 start
							// at 0, 18, 36, 54 and 72 ms, and every later row also starts at 72
							// ms.
							row.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(i, 4) * 18).setDuration(220)
									.setInterpolator(new PathInterpolator(0.2f, 0.7f, 0.2f, 1f)).start();
							row.addOnAttachStateChangeListener(new AttachStateListener(0));
						}
					}
					break;
				}
			default:
				{
			// Transparent backdrop only.
					View bs = dialog.findViewById(2131296416);
					if (bs != null) {
						bs.setBackgroundColor(Color.TRANSPARENT);
						BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bs);
						behavior.setSkipCollapsed(true);
						behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					}
					break;
				}
		}
	}

}
