/*
 * Handles a tap on one of the buttons in a bottom sheet. The sheet is always dismissed first. Then
 * action 0 selects the payment tab in the bottom navigation, and any other value calls the
 * activity's secondary sheet handler.
 */
package app.vpn.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class SheetActionListener implements View.OnClickListener {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final int action;

    public SheetActionListener(MainActivity activity, BottomSheetDialog dialog, int action) {
        this.activity = activity;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = this.activity;
        dialog.dismiss();

        if (action == 0) {
            activity.bottomNavigation.setSelectedItemId(R.id.navigation_pay);
        } else {
            activity.handleSheetSecondaryAction();
        }
    }
}
