/*
 * Drives the exclusion screen: it reads a repository snapshot, shows a count of excluded apps and
 * one card per excluded domain, and adds domains typed in the input field. submitInput normalizes
 * the text, then either shows a confirmation sheet while the warning-accepted flag is unset or
 * calls addEntry directly. addEntry writes both exclusion sets in one commit, then clears the
 * field, rebuilds the list and notifies the change callback. The status line below the list
 * depends on messageRes and pendingSet through updateEmptyState, which addEntry, refreshList and
 * resetMessage all call.
 */
package app.vpn.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import app.vpn.config.ConfigRepository;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.NovaSurfaceCard;

public final class ExclusionListController {

	public final MainActivity              activity;
	public final ConfigRepository          repository;
	/**
	 * Its own SecureStore instance; here it is only read for the warning-accepted flag, while
	 * writes go through the repository's store.
	 */
	public final SecureStore               prefs;
	public final LaunchableAppRepository   listener;
	public final ExecutorService           executor;
	public final MainActivityCallback      changeCallback;

	public final Typeface      boldTypeface;
	public final Typeface      regularTypeface;
	// While non-empty and no message is set, the status line shows a pending notice.
	public Set pendingSet = Collections.emptySet();
	public final TextView      countLabel;
	public final EditText      inputField;
	public final TextView      hintView;
	public final TextView      emptyView;
	public final LinearLayout  listContainer;
	// Bumped each time the status message is reset.
	public int           generation;
	// String resource shown in the status line; 0 means none.
	public int           messageRes;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Must run after the activity's layout is set, since every view is looked up by id and
	 * hintView is dereferenced at once; it ends with refreshList so the screen matches the stored
	 * snapshot.
	 */
	public ExclusionListController(MainActivity activity, ConfigRepository repository, LaunchableAppRepository listener, ExecutorService executor, MainActivityCallback changeCallback) {
		this.activity       = activity;
		this.repository          = repository;
		this.listener      = listener;
		this.executor       = executor;
		this.changeCallback = changeCallback;

		boldTypeface    = ResourcesCompat.getFont(activity, 2131230723);
		regularTypeface = ResourcesCompat.getFont(activity, 2131230722);
		prefs           = new SecureStore(activity);
		countLabel      = activity.findViewById(2131296453);
		inputField      = activity.findViewById(2131296694);
		hintView        = activity.findViewById(2131296697);
		hintView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 2131165354, 0, 0);
		hintView.setCompoundDrawableTintList(ColorStateList.valueOf(activity.getColor(2131034137)));
		emptyView       = activity.findViewById(2131296699);
		listContainer   = activity.findViewById(2131296698);

		// Both buttons use the same listener class, told apart by mode 0 and mode 1.
		activity.findViewById(2131296452).setOnClickListener(new OpenDialogListener(this, 0));
		activity.findViewById(2131296326).setOnClickListener(new OpenDialogListener(this, 1));
		inputField.setOnEditorActionListener(new EditorActionHandler(2, this));
		// A stale validation message should not linger after the user starts fixing the value.
		inputField.addTextChangedListener(new ErrorClearingWatcher2(this));
		refreshList();
	}

	// Adds a normalized domain to the excluded domains and persists both exclusion lists in one commit.
	public void addEntry(String normalized) {
		// A TreeSet copy keeps the snapshot set's ordering and leaves that set untouched; nothing
		// is stored unless the commit below succeeds.
		TreeSet set = new TreeSet((SortedSet) repository.snapshot().excludedDomains);
		// A duplicate counts as done: the field is cleared without writing, rebuilding or calling
		// back.
		if (set.contains(normalized)) { inputField.setText(""); return; }
		// Caps the list at 64 domains: with 64 stored, a 65th is refused with a plural error
		// formatted for 64, and the typed text stays in the field.
		if (set.size() >= 64) {
			inputField.setError(activity.getResources().getQuantityString(2131755010, 64, Integer.valueOf(64))); return;
		}
		set.add(normalized);
		ConfigRepository r = repository;
		// Both sets are renormalized before writing, and the app set is read from a fresh snapshot
		// because both keys are written together.
		SortedSet apps = DeviceInfo.normalizeApps((SortedSet) r.snapshot().excludedApps, true), domains = DeviceInfo.normalizeDomains(set, true);
		SortedSet appsView = Collections.unmodifiableSortedSet(apps), domainsView = Collections.unmodifiableSortedSet(domains);
		// commit() writes synchronously and returns false on failure; then the error is shown and
		// the list, pending set and callback are left unchanged.
		if (!((SecureStore) r.store).prefs.edit()
				.putStringSet("excluded_applications", new LinkedHashSet<>(appsView))
				.putStringSet("excluded_domains", new LinkedHashSet<>(domainsView)).commit()) {
			inputField.setError(activity.getString(2131820929)); return;
		}
		// Clears the pending notice before updateEmptyState, so the status line then depends on
		// messageRes alone.
		pendingSet = Collections.emptySet();
		updateEmptyState(); inputField.setError(null); inputField.setText(""); refreshList();
		// Reached only after a successful commit and list rebuild.
		changeCallback.onToggleRequested();
	}

	public void submitInput() {
		String entry;
		// normalizeHostInput reports bad input by throwing IllegalArgumentException, which becomes
		// an error on the field; nothing is stored in that case.
		try { entry = XrayProfiles.normalizeHostInput(inputField.getText().toString()); }
		catch (IllegalArgumentException e) { inputField.setError(activity.getString(2131820921)); return; }
		// The first addition asks the user to confirm a warning before anything is stored.
		if (!prefs.prefs.getBoolean("shared_address_warning_accepted", false)) {
			BottomSheetDialog dialog = new BottomSheetDialog(activity);
			ViewGroup container = activity.findViewById(android.R.id.content);
			// Inflated against the content view only for layout params; passing false leaves
			// attaching to the dialog.
			View sheet = activity.getLayoutInflater().inflate(2131492977, container, false);
			dialog.setContentView(sheet);
			dialog.setDismissWithAnimation(true);
			sheet.findViewById(2131296695).setOnClickListener(new DismissClickListener(dialog, 2));
			// The confirm handler receives the already normalized entry, so the field is not
			// parsed again on that path.
			sheet.findViewById(2131296696).setOnClickListener(new ClickHandler(this, dialog, entry, 3));
			// Mode 1 only makes the sheet transparent and expanded, without animating any rows.
			dialog.setOnShowListener(new DialogShowListener(dialog, 1));
			dialog.show();
		} else addEntry(entry);
	}

	/**
	 * Clears messageRes and bumps generation; afterwards the pending notice can still show if
	 * pendingSet is non-empty.
	 */
	public void resetMessage() {
		generation++;
		messageRes = 0;
		updateEmptyState();
	}

	/**
	 * Converts dp to pixels with rounding; at density 2.75, dp(18) is 49.5, which rounds to 50.
	 */
	public int dp(int dp) { return Math.round(dp * activity.getResources().getDisplayMetrics().density); }

	// Rebuilds the count label and one card per excluded domain, each with a remove button.
	public void refreshList() {
		// One snapshot feeds both the count label and the cards, so they describe the same state.
		DeviceInfo snapshot = repository.snapshot();
		Set selected = (SortedSet) snapshot.excludedApps;
		// The label counts excluded apps, while the cards below list excluded domains.
		int count = selected.size();
		Context ctx = activity;
		countLabel.setText(count == 0 ? ctx.getString(2131820925)
				: ctx.getString(2131820931, Integer.valueOf(count)));

		LinearLayout container = listContainer;
		// Each call rebuilds from scratch, so repeated calls never duplicate cards.
		container.removeAllViews();
		Set domains = (SortedSet) snapshot.excludedDomains;
		hintView.setVisibility(domains.isEmpty() ? View.VISIBLE : View.GONE);
		Iterator it = domains.iterator();
		while (it.hasNext()) {
			String domain = (String) it.next();
			NovaSurfaceCard card = new NovaSurfaceCard(ctx, null);
			card.setCardBackgroundColor(ctx.getColor(2131034895));
			card.setRadius(dp(18)); card.setCardElevation(0f); card.setStateListAnimator(null);

			LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(16);
			row.setPadding(dp(12), 0, dp(6), 0);
			TextView letter = new TextView(ctx); letter.setTypeface(regularTypeface);
			// Assumes every stored domain is non-empty, since substring(0, 1) throws on an empty
			// string.
			letter.setGravity(17); letter.setText(domain.substring(0, 1).toUpperCase(Locale.ROOT)); letter.setTextColor(ctx.getColor(2131034137));
			letter.setTextSize(15);
			// Value 2 keeps the letter badge out of accessibility services; the remove button
			// carries the spoken description.
			letter.setBackgroundResource(2131165439); letter.setImportantForAccessibility(2);
			LinearLayout.LayoutParams letterLp = new LinearLayout.LayoutParams(dp(36), dp(36)); letterLp.rightMargin = dp(12);
			row.addView(letter, letterLp);

			TextView note = new TextView(ctx); note.setTypeface(regularTypeface); note.setGravity(16);
			note.setText(domain); note.setTextColor(ctx.getColor(2131034903)); note.setTextSize(14);
			note.setSingleLine(true); note.setEllipsize(TextUtils.TruncateAt.END);
			// Width 0 with weight 1 lets the domain fill the space between badge and button,
			// ellipsized at the end when too long.
			row.addView(note, new LinearLayout.LayoutParams(0, dp(60), 1f));

			int iconSize = dp(20);
			MaterialButton remove = new MaterialButton(ctx, null);
			remove.setInsetTop(0); remove.setInsetBottom(0); remove.setMinWidth(0); remove.setPadding(0, 0, 0, 0);
			remove.setIconResource(2131165333); remove.setIconSize(iconSize); remove.setIconPadding(0);
			remove.setIconGravity(2); remove.setIconTint(ColorStateList.valueOf(ctx.getColor(2131034904)));
			remove.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
			remove.setRippleColor(ColorStateList.valueOf(ctx.getColor(2131034140))); remove.setStateListAnimator(null);
			remove.setContentDescription(ctx.getString(2131820926, new Object[]{ domain }));
			// Each remove button gets its own RowAction bound to this card's domain.
			remove.setOnClickListener(new RowAction(this, 3, domain));
			row.addView(remove, new LinearLayout.LayoutParams(dp(48), dp(48)));
			card.addView(row);
			LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(60));
			cardLp.topMargin = dp(8); container.addView(card, cardLp);
		}
		// Runs after the rebuild so the status line reflects the current state.
		updateEmptyState();
	}

	/**
	 * Replaces everything in the given slot with one centered bold message 90dp tall; emptyView
	 * and messageRes are not touched.
	 */
	public void showMessage(LinearLayout slot, int resId) {
		slot.removeAllViews();
		Context ctx = activity;
		TextView tv = new TextView(ctx); tv.setTypeface(boldTypeface); tv.setText(resId);
		tv.setTextColor(ctx.getColor(2131034904)); tv.setTextSize(16);
		tv.setGravity(17); slot.addView(tv, new LinearLayout.LayoutParams(MATCH_PARENT, dp(90)));
	}

	/**
	 * messageRes takes priority; otherwise a non-empty pendingSet shows a fixed notice; with
	 * neither, emptyView is hidden. For example, messageRes 0 with two pending items shows the
	 * notice.
	 */
	public void updateEmptyState() {
		int res = messageRes;
		if (res == 0 && !pendingSet.isEmpty()) res = 2131820939;
		boolean show = res != 0;
		TextView empty = emptyView;
		empty.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) empty.setText(res);
	}

	/**
	 * Joins the label and a checked or unchecked string with a comma, so screen readers announce
	 * the state along with the name.
	 */
	public void describeCard(NovaSurfaceCard card, String label, boolean checked) {
		card.setContentDescription(label + ", " + activity.getString(checked ? 2131820917 : 2131820916));
	}

	/**
	 * Checked draws a filled circle with a check image; unchecked draws a transparent circle with
	 * a 2dp outline, and resource 0 clears the image.
	 */
	public void styleCheckbox(ImageView checkbox, boolean checked) {
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.OVAL);
		Context ctx = activity;
		if (checked) background.setColor(ctx.getColor(2131034167));
		else {
			background.setColor(Color.TRANSPARENT);
			background.setStroke(dp(2), ctx.getColor(2131034904));
		}
		checkbox.setBackground(background); checkbox.setPadding(dp(3), dp(3), dp(3), dp(3));
		checkbox.setImageResource(checked ? 2131165329 : 0);
	}

}
