/*
 * Wraps one activity reference in a final field set at construction.
 */
package app.vpn.ui;

import su.welnenix.vpn.MainActivity;

public final class ActivityHolder {

	public final MainActivity activity;

	public ActivityHolder(MainActivity activity) {
		this.activity = activity;
	}
}
