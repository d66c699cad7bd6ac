package app.vpn.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import su.welnenix.vpn.MainActivity;

/**
 * Acts on one fixed text per instance; the text is used as given, with no trimming or checking.
 */
public final class ClickActionListener implements View.OnClickListener {

	/** Mode 0 copies {@link #text} to the clipboard; any other mode opens it. */
	public final int          mode;
	public final MainActivity activity;
	/** The value or link to copy / open. */
	public final String       text;

	public ClickActionListener(MainActivity activity, String text, int mode) {
		this.mode     = mode;
		this.activity = activity;
		this.text     = text;
	}

	@Override
	public final void onClick(View v) {
		switch (mode) {
			case 0:
				ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				cb.setPrimaryClip(ClipData.newPlainText(activity.getString(2131820877), text));
				break;
			default:
				// Every mode other than 0, negative ones included, opens the text instead of
				// copying it.
				XrayProfiles.openUrl(activity, text);
				break;
		}
	}

}
