package app.vpn.config;

import android.content.SharedPreferences;

import java.util.Collections;

import app.vpn.ui.DeviceInfo;
import app.vpn.ui.SecureStore;
import su.welnenix.vpn.WelnenixVpnApp;

/**
 * The split-tunnel settings. Editors write "excluded_applications" and "excluded_domains" as plain
 * string sets into store's preferences, both in one commit; snapshot() reads them back.
 */
public final class ConfigRepository {
    public final SecureStore store;

    public ConfigRepository(WelnenixVpnApp app) {
        // The app's secure store, built before this repository in WelnenixVpnApp.onCreate.
        this.store = app.secureStore;
    }

    /** Stored entries that no longer pass the checks are left out. */
    public DeviceInfo snapshot() {
        SharedPreferences prefs = store.prefs;
        return new DeviceInfo(
                DeviceInfo.normalizeApps(prefs.getStringSet("excluded_applications", Collections.emptySet()), false),
                DeviceInfo.normalizeDomains(prefs.getStringSet("excluded_domains", Collections.emptySet()), false));
    }
}
