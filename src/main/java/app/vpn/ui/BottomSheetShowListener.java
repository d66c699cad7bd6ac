package app.vpn.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Setup that runs once the dialog is shown, when its views exist, so the sheet view can be found
 * and resized.
 */
public final class BottomSheetShowListener implements DialogInterface.OnShowListener {

	/** The enclosing controller, whose activity supplies the screen-height fallback. */
	public final ExclusionListController owner;
	public final BottomSheetDialog       dialog;
	public final ViewGroup               container;

	public BottomSheetShowListener(ExclusionListController owner, BottomSheetDialog dialog, ViewGroup container) {
		this.owner     = owner;
		this.dialog    = dialog;
		this.container = container;
	}

	@Override
	public final void onShow(DialogInterface d) {
		// Sizes the sheet to 88% of the container height (falling back to the screen height when the
		// container isn't laid out yet) on a transparent background.
		View bs = dialog.findViewById(2131296416);
		// When the sheet view isn't found, the dialog stays as it is.
		if (bs != null) {
			bs.setBackgroundColor(Color.TRANSPARENT);
			ViewGroup.LayoutParams lp = bs.getLayoutParams();
			int h = container.getHeight();
			if (h <= 0) {
				h = owner.activity.getResources().getDisplayMetrics().heightPixels;
			}
			// Example: a 2000 px container gives round(2000 × 0.88) = 1760 px.
			lp.height = Math.round(h * 0.88f);
			bs.setLayoutParams(lp);
			BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bs);
			behavior.setSkipCollapsed(true);
			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
	}

}
