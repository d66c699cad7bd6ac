/*
 * Click handler that dismisses the bottom sheet it was built with; the exclusion-list controller
 * attaches it, with mode 2, to one button of its confirmation sheet.
 */
package app.vpn.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DismissClickListener implements View.OnClickListener {

	/** Every mode dismisses the sheet. */
	public final int      mode;
	/** The sheet to dismiss. */
	public final BottomSheetDialog dialog;

	public DismissClickListener(BottomSheetDialog dialog, int mode) {
		this.mode   = mode;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		switch (mode) {
			case 0:
				dialog.dismiss();
				break;
			default:
				dialog.dismiss();
				break;
		}
	}

}
