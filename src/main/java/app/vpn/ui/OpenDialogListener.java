/*
 * Handles two buttons of the exclusion-list screen: kind 0 opens the app picker sheet, and any
 * other kind calls submitInput on the controller. Opening the sheet wires up the layout, then
 * builds the renderer, search watcher and confirm listener around shared state. It shows the sheet
 * and queues a background load of the app list, keeping the confirm button disabled until that
 * load is delivered.
 */
package app.vpn.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import su.welnenix.vpn.MainActivity;

public final class OpenDialogListener implements View.OnClickListener
{
	public final ExclusionListController owner;
	public final int kind;

	public OpenDialogListener(ExclusionListController owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onClick(View v)
	{
		switch (kind)
		{
			case 0 -> {
				ExclusionListController owner = this.owner;
				owner.getClass();
				MainActivity activity = owner.activity;
				BottomSheetDialog appDialog = new BottomSheetDialog(activity);
				ViewGroup viewGroup = (ViewGroup) activity.findViewById(16908290);
				View inflate = activity.getLayoutInflater().inflate(2131492893, viewGroup, false);
				appDialog.setContentView(inflate);
				appDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				EditText editText = (EditText) inflate.findViewById(2131296351);
				LinearLayout linearLayout = (LinearLayout) inflate.findViewById(2131296349);
				MaterialButton materialButton = (MaterialButton) inflate.findViewById(2131296348);
				// Stays disabled until the loaded list arrives; the kind 0 ListRenderer enables
				// it.
				materialButton.setEnabled(false);
				inflate.findViewById(2131296347).setOnClickListener(new DismissClickListener(appDialog, 1));
				owner.showMessage(linearLayout, 2131820922);
				// treeSet2 is a separate copy of treeSet, so the renderer and cards work on a
				// different object from treeSet; the confirm listener receives both.
				TreeSet<String> treeSet = new TreeSet<>((SortedSet) owner.repository.snapshot().excludedApps);
				TreeSet<String> treeSet2 = new TreeSet<>((Collection) treeSet);
				ArrayList arrayList = new ArrayList();
				ExclusionListController exclusionListController = owner;
				ListRenderer listRenderer = new ListRenderer(exclusionListController, linearLayout, arrayList, treeSet2, editText);
				editText.addTextChangedListener(new ErrorClearingWatcher(arrayList, listRenderer));
				materialButton.setOnClickListener(new MultiActionClickListener(exclusionListController, treeSet2, treeSet, editText, appDialog));
				appDialog.setOnShowListener(new BottomSheetShowListener(owner, appDialog, viewGroup));
				appDialog.show();
				// The load is queued after show, so the placeholder message is on screen while the
				// app list is read on the executor.
				RedeemTask redeemTask = new RedeemTask(exclusionListController, appDialog, arrayList, materialButton, listRenderer, linearLayout);
				owner.executor.execute(redeemTask);
				return;
			}
			default -> {
				this.owner.submitInput();
			}
		}
	}
}
