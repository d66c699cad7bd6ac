/*
 * Renders list content on the main thread in one of two modes, fixed by the constructor. Kind 0
 * receives a loaded app list, copies it into the shared items list, enables the confirm button and
 * then runs the kind 1 renderer. Kind 1 rebuilds the exclusion list from items, filtered by the
 * search text. It creates one checkable card per app, whose checked state comes from the shared
 * set of package names. That same set is handed to each card's click listener, and the next render
 * reads it again.
 */
package app.vpn.ui;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.NovaSheetTitleView;
import su.welnenix.vpn.NovaSurfaceCard;

public final class ListRenderer implements Runnable
{
	public final Object owner;
	public final ArrayList items;
	public final Object container;
	public final Object selected;
	public final Object searchField;
	public final int kind;

	/**
	 * Kind 0 constructor: container holds the loaded list, selected the confirm button, and
	 * searchField the kind 1 renderer to run afterwards.
	 */
	public ListRenderer(BottomSheetDialog owner, ArrayList items, List container, MaterialButton selected, ListRenderer searchField)
	{
		kind = 0;
		this.owner = owner;
		this.items = items;
		this.container = container;
		this.selected = selected;
		this.searchField = searchField;
	}

	/**
	 * Kind 1 constructor: selected is the set of chosen package names and searchField the text
	 * field used as the filter.
	 */
	public ListRenderer(ExclusionListController owner, LinearLayout container, ArrayList items, TreeSet selected, EditText searchField)
	{
		kind = 1;
		this.owner = owner;
		this.container = container;
		this.items = items;
		this.selected = selected;
		this.searchField = searchField;
	}

	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0 -> {
				// If the dialog was closed before loading finished, the loaded list is dropped and
				// nothing is rendered.
				if (((BottomSheetDialog) owner).isShowing()) {
					ArrayList arrayList = items;
					arrayList.clear();
					// items is replaced rather than appended to, so a repeated load does not
					// duplicate entries.
					arrayList.addAll((List) container);
					((MaterialButton) selected).setEnabled(true);
					((ListRenderer) searchField).run();
				}
			}
			default -> {
				ExclusionListController exclusionListController = (ExclusionListController) owner;
				exclusionListController.getClass();
				String text = ((EditText) searchField).getText().toString();
				LinearLayout listContainer = (LinearLayout) container;
				listContainer.removeAllViews();
				// An empty filter shows every app. Otherwise an app is kept when its label or
				// package name contains the filter, compared in lowercase; e.g. "map" keeps
				// com.example.maps.
				String trimmed = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
				int i = 0;
				for (AppEntry app : (ArrayList<AppEntry>) items) {
					if (!trimmed.isEmpty() && !app.label.toLowerCase(Locale.ROOT).contains(trimmed) && !app.packageName.toLowerCase(Locale.ROOT).contains(trimmed)) {
						continue;
					}
					String packageName = app.packageName;
					TreeSet treeSet = (TreeSet) selected;
					// Membership in the shared set decides the card's checked state, its checkbox
					// style and its description.
					boolean contains = treeSet.contains(packageName);
					String label = app.label;
					MainActivity mainActivity = exclusionListController.activity;
					NovaSurfaceCard novaSurfaceCard = new NovaSurfaceCard(mainActivity, null);
					novaSurfaceCard.setCardBackgroundColor(mainActivity.getColor(2131034895));
					novaSurfaceCard.setRadius(exclusionListController.dp(20));
					novaSurfaceCard.setCardElevation(0.0f);
					novaSurfaceCard.setRippleColor(ColorStateList.valueOf(mainActivity.getColor(2131034140)));
					novaSurfaceCard.setStateListAnimator(null);
					novaSurfaceCard.setClickable(true);
					novaSurfaceCard.setFocusable(true);
					novaSurfaceCard.setCheckable(true);
					novaSurfaceCard.setChecked(contains);
					LinearLayout linearLayout = new LinearLayout(mainActivity);
					linearLayout.setOrientation(0);
					linearLayout.setGravity(16);
					linearLayout.setPadding(exclusionListController.dp(14), exclusionListController.dp(8), exclusionListController.dp(16), exclusionListController.dp(8));
					ImageView imageView = new ImageView(mainActivity);
					imageView.setImageDrawable(app.icon);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					linearLayout.addView(imageView, new LinearLayout.LayoutParams(exclusionListController.dp(36), exclusionListController.dp(36)));
					LinearLayout linearLayout2 = new LinearLayout(mainActivity);
					linearLayout2.setOrientation(1);
					linearLayout2.setGravity(16);
					linearLayout2.setMinimumHeight(exclusionListController.dp(56));
					NovaSheetTitleView novaSheetTitleView = new NovaSheetTitleView(mainActivity, 15.0f, 12.0f);
					novaSheetTitleView.setTypeface(exclusionListController.regularTypeface);
					novaSheetTitleView.setText(label);
					novaSheetTitleView.setTextColor(mainActivity.getColor(2131034903));
					novaSheetTitleView.setTextSize(15.0f);
					novaSheetTitleView.setMaxLines(2);
					novaSheetTitleView.setEllipsize(TextUtils.TruncateAt.END);
					linearLayout2.addView(novaSheetTitleView, new LinearLayout.LayoutParams(-1, -2));
					TextView textView = new TextView(mainActivity);
					textView.setTypeface(exclusionListController.boldTypeface);
					textView.setText(app.packageName);
					textView.setTextColor(mainActivity.getColor(2131034904));
					textView.setTextSize(12.0f);
					textView.setSingleLine(true);
					textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					linearLayout2.addView(textView, new LinearLayout.LayoutParams(-1, -2));
					// Zero width with weight 1 makes the text column fill the space left between
					// the 36 dp icon and the 24 dp checkbox.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
					layoutParams.leftMargin = exclusionListController.dp(14);
					linearLayout.addView(linearLayout2, layoutParams);
					ImageView imageView2 = new ImageView(mainActivity);
					exclusionListController.styleCheckbox(imageView2, contains);
					LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(exclusionListController.dp(24), exclusionListController.dp(24));
					layoutParams2.leftMargin = exclusionListController.dp(10);
					linearLayout.addView(imageView2, layoutParams2);
					novaSurfaceCard.addView(linearLayout);
					exclusionListController.describeCard(novaSurfaceCard, label, contains);
					// The listener receives the shared set together with this app, card and
					// checkbox.
					novaSurfaceCard.setOnClickListener(new MultiActionClickListener(exclusionListController, treeSet, app, novaSurfaceCard, imageView2, 2));
					LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
					novaSurfaceCard.setMinimumHeight(exclusionListController.dp(72));
					// i counts cards added so far; only the first card has no top margin, and
					// later ones are spaced by 8 dp.
					layoutParams3.topMargin = i == 0 ? 0 : exclusionListController.dp(8);
					listContainer.addView(novaSurfaceCard, layoutParams3);
					i++;
				}
				// No card was added, either because items is empty or the filter matched nothing,
				// so a message is shown in the container instead.
				if (i == 0) {
					exclusionListController.showMessage(listContainer, 2131820923);
				}
			}
		}
	}
}
