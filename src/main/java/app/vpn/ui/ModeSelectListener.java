/*
 * Replaces the current sheet with a mode explanation sheet made of expandable cards. The message
 * text is split at blank lines into one card per section, and icons and titles come from per-mode
 * tables whose row is the mode 0, 1 or 2. All cards share one list handed to each card's
 * RowAction, and the buttons at the bottom depend on the mode.
 */
package app.vpn.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class ModeSelectListener implements View.OnClickListener {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final int headerRes;
    public final int messageRes;
    public final int mode;

    public ModeSelectListener(MainActivity activity, BottomSheetDialog dialog, int headerRes, int messageRes, int mode) {
        this.activity = activity;
        this.dialog = dialog;
        this.headerRes = headerRes;
        this.messageRes = messageRes;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        this.dialog.dismiss();
        BottomSheetDialog modeDialog = mainActivity.createSheet();
        LinearLayout content = mainActivity.sheetContent(modeDialog);
        mainActivity.addTitle(content, this.headerRes);
        String string = mainActivity.getString(this.messageRes);
        // Mode 0 has two entries and modes 1 and 2 have three; the titles table has the same
        // lengths, so a slot that is valid for icons is also valid for titles.
        int[][] icons = {new int[]{R.drawable.ic_mode_wand, R.drawable.ic_mode_speed}, new int[]{R.drawable.ic_mode_layers, R.drawable.ic_mode_globe, R.drawable.ic_mode_rocket}, new int[]{R.drawable.ic_mode_swap, R.drawable.ic_mode_shuffle, R.drawable.ic_mode_rocket}};
        int[][] titles = {new int[]{R.string.mode_auto_title_1, R.string.mode_auto_title_2}, new int[]{R.string.mode_bl_title_1, R.string.mode_bl_title_2, R.string.mode_bl_title_3}, new int[]{R.string.mode_fg_title_1, R.string.mode_fg_title_2, R.string.mode_fg_title_3}};
        ArrayList cards = new ArrayList();
        int index = 0;
        // With mode 0 and four paragraphs, the slots come out as 0, 1, 1, 1.
        for (String section : string.split("\\n\\n")) {
            // Sections beyond the last icon reuse the last icon and title
            int slot = Math.min(index, icons[this.mode].length - 1);
            ExpandableCard card = new ExpandableCard(mainActivity, titles[this.mode][slot], section, icons[this.mode][slot]);
            cards.add(card);
            // Only the first card starts expanded.
            card.setExpanded(index == 0, false);
            // Each RowAction gets the same cards list, which keeps growing as later cards are
            // added, so after the loop it holds every card.
            card.setOnClickListener(XrayProfiles.wrapClickListener(new RowAction(card, 0, cards)));
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.topMargin = mainActivity.dp(12);
            content.addView(card, layoutParams);
            index++;
        }
        int mode = this.mode;
        // Mode 2 gets details and hide buttons that open devices sheet modes 1 and 2 through
        // actions 10 and 11. Other modes get a SheetActionListener for their mode, and mode 1 also
        // gets a pick button that opens the access key sheet through action 12.
        if (mode == 2) {
            mainActivity.addButton(content, R.string.mode_fg_details_button, new DialogActionListener(mainActivity, modeDialog, 10));
            mainActivity.addSecondaryButton(content, R.string.mode_fg_hide_button, new DialogActionListener(mainActivity, modeDialog, 11));
        } else {
            mainActivity.addButton(content, mode == 0 ? R.string.mode_auto_keys_button : R.string.servers_add_button, new SheetActionListener(mainActivity, modeDialog, this.mode));
            if (mode == 1) {
                MaterialButton pickButton = mainActivity.addSecondaryButton(content, R.string.mode_bl_pick_button, new DialogActionListener(mainActivity, modeDialog, 12));
                // Tint 0 is fully transparent, so the button shows only its ink-colored text.
                pickButton.setBackgroundTintList(ColorStateList.valueOf(0));
                pickButton.setTextColor(mainActivity.getColor(R.color.ink));
            }
        }
        modeDialog.show();
    }
}
