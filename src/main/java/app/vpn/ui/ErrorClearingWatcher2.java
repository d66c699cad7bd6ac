/*
 * Text watcher that sets the owner's input-field error to null on each text change; the before and
 * after hooks are empty, so only onTextChanged does work.
 */
package app.vpn.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class ErrorClearingWatcher2 implements TextWatcher {

	public final ExclusionListController owner;

	public ErrorClearingWatcher2(ExclusionListController owner) {
		this.owner = owner;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		owner.inputField.setError(null);
	}

	@Override
	public final void afterTextChanged(Editable s) {}
}
