package app.vpn.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import app.vpn.config.ConfigRepository;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.NovaSurfaceCard;

public final class MultiActionClickListener implements View.OnClickListener {

	// Selects the action: 0 starts a probe, 1 submits the input field, 2 toggles an app row,
	// anything else saves the app selection.
	public final int mode;
	public final Object owner;
	/** Result list, input field, app entry or selection set, depending on mode. */
	public final Object payload;
	/** Status view, TextInputLayout, row card or the initial selection, depending on mode. */
	public final Object extra;
	/** Action button, checkbox or edit field, depending on mode. */
	public final View   view;
	/** The sheet, or the selection set in mode 2. */
	public final Object dialog;

	/**
	 * Save-selection constructor (mode 3): payload is the edited selection, and extra is the
	 * selection it started from.
	 */
	public MultiActionClickListener(ExclusionListController owner, TreeSet payload, TreeSet view, EditText viewRef, BottomSheetDialog dialog) {
		this.mode = 3; this.owner = owner; this.payload = payload;
		this.extra  = view; this.view  = viewRef; this.dialog  = dialog;
	}

	@Override
	public final void onClick(View v) {
		switch (mode) {
			case 0:
			{
				MainActivity activity = (MainActivity) owner;
				CounterGate gate = activity.probeGate;
				// Only a non-zero ticket starts a probe; a 0 ticket leaves everything untouched.
				long ticket = gate.acquire();
				if (ticket != 0L) {
					long token = activity.sessionGuard.getToken();
					// With no token there is nothing to probe with, so the gate is released at
					// once and the button stays enabled.
					if (token == 0L) {
						gate.tryRelease(ticket);
					} else {
						MaterialButton button = (MaterialButton) view;
						// The button is disabled and relabelled before the task is queued;
						// PaymentUiTask receives it along with the ticket and token.
						button.setEnabled(false);
						button.setText(2131820653);
						activity.executor.execute(new PaymentUiTask(activity, (BottomSheetDialog) dialog, ticket, token, button,
								(LinearLayout) payload, (TextView) extra));
					}
				}
				return;
			}
			case 1:
			{
				MainActivity activity = (MainActivity) owner;
				LinkedInputEditText input = (LinkedInputEditText) payload;
				CharSequence text = input.getText();
				String value;
				// Null text counts as empty, and surrounding whitespace is trimmed before
				// validation.
				if (text == null) {
					value = "";
				} else {
					value = text.toString().trim();
				}
				boolean valid = XrayProfiles.isValidToken(value);
				TextInputLayout layout = (TextInputLayout) extra;
				if (!valid) {
					layout.setError(activity.getString(2131820575));
					input.requestFocus();
				} else if (activity.submitting.compareAndSet(false, true)) {
					layout.setError(null);
					input.setEnabled(false);
					BottomSheetDialog sheet = (BottomSheetDialog) dialog;
					// The sheet is locked and the input disabled, so neither can be dismissed or
					// changed while RedeemTask runs.
					sheet.setCancelable(false);
					sheet.setCanceledOnTouchOutside(false);
					MaterialButton button = (MaterialButton) view;
					button.setEnabled(false);
					button.setText(2131820576);
					activity.actionButton.setEnabled(false);
					// Clearing the field is harmless; the trimmed value was already captured for
					// the task.
					input.setText("");
					activity.executor.execute(new RedeemTask(activity, value, sheet, input, button, layout));
				}
				return;
			}
			case 2:
			{
				ExclusionListController owner = (ExclusionListController) this.owner;
				AppEntry app = (AppEntry) payload;
				String packageName = app.packageName;
				TreeSet selection = (TreeSet) dialog;
				// A false result from add means the app was already selected, so the tap deselects
				// it.
				boolean added = selection.add(packageName);
				if (!added) {
					selection.remove(packageName);
				}
				NovaSurfaceCard card = (NovaSurfaceCard) extra;
				// The card, checkbox and spoken state all follow the new selection.
				card.setChecked(added);
				owner.styleCheckbox((ImageView) view, added);
				owner.describeCard(card, app.label, added);
				return;
			}
			default:
			{
				ExclusionListController owner = (ExclusionListController) this.owner;
				Set builtin = (TreeSet) payload;
				// Sets are compared by content; an unchanged selection only dismisses the sheet.
				if (builtin.equals((TreeSet) extra)) {
					// Nothing changed, so nothing is saved.
				} else {
					ConfigRepository r = owner.repository;
					DeviceInfo config = r.snapshot();
					// Both lists go into one commit, as in addEntry; the domains come from the
					// current snapshot.
					SortedSet apps = DeviceInfo.normalizeApps(builtin, true), domains = DeviceInfo.normalizeDomains((SortedSet) config.excludedDomains, true);
					SortedSet appsView = Collections.unmodifiableSortedSet(apps), domainsView = Collections.unmodifiableSortedSet(domains);
					// On a failed commit the sheet stays open, with the error shown on the field.
					if (!((SecureStore) r.store).prefs.edit()
							.putStringSet("excluded_applications", new LinkedHashSet<>(appsView))
							.putStringSet("excluded_domains", new LinkedHashSet<>(domainsView)).commit()) {
						String message = owner.activity.getString(2131820929);
						((EditText) view).setError(message);
						return;
					}
					// Refresh and notify run only after a successful save.
					owner.refreshList(); owner.changeCallback.onToggleRequested();
				}
				((BottomSheetDialog) dialog).dismiss();
				return;
			}
		}
	}

	/**
	 * General constructor. Its argument order is owner, dialog, payload, extra, view, mode.
	 */
	public MultiActionClickListener(Object owner, Object dialog, Object payload, View extra, View view, int mode) {
		this.mode = mode; this.owner = owner; this.dialog = dialog;
		this.payload  = payload; this.extra  = extra; this.view  = view;
	}

	/**
	 * Constructor for submit mode (1).
	 */
	public MultiActionClickListener(MainActivity owner, LinkedInputEditText result, TextInputLayout extra, BottomSheetDialog resultSink, MaterialButton view) {
		this.mode   = 1;
		this.owner = owner; this.payload = result; this.extra  = extra;
		this.dialog = resultSink; this.view  = view;
	}
}
