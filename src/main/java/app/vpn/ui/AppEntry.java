/*
 * Holds the package name, display label and icon of one launchable app, as LaunchableAppRepository
 * builds it for each distinct package.
 */
package app.vpn.ui;

import android.graphics.drawable.Drawable;

public final class AppEntry {
    public final String packageName;
    public final String label;
    public final Drawable icon;

    public AppEntry(String packageName, String label, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }
}
