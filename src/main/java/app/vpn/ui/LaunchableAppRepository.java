/*
 * Lists the device's launcher activities as sorted AppEntry values and publishes session state to
 * registered activities, with the two constructors giving the same fields different roles. From a
 * MainActivity the fields hold the application context and its PackageManager, and state caches
 * the app list for one minute; with no arguments they hold a listener set and a version counter,
 * and state starts as an unconfirmed session with version 0.
 */
package app.vpn.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import su.welnenix.vpn.MainActivity;

public final class LaunchableAppRepository {
    public final Object listenersOrContext;
    public final Object versionOrPackageManager;
    public volatile Object state;

    public LaunchableAppRepository() {
        this.listenersOrContext = new CopyOnWriteArraySet<>();
        this.versionOrPackageManager = new AtomicLong();
        this.state = new PromotionState(null, false, false, 0L);
    }

    public List getLaunchableApps() {
        // The cache entry is a pair: child is the app list, bits its expiry in elapsed realtime.
        BitTree entry = (BitTree) this.state;
        long now = SystemClock.elapsedRealtime();
        // An entry cached at 1000 ms expires at 61000: a call at 60999 returns it, and one at
        // 61000 queries again.
        if (entry != null && entry.bits > now) return (List) entry.child;
        // Checked again under the lock, so callers that all find the cache expired run one query
        // between them instead of one each.
        synchronized (this) {
            entry = (BitTree) this.state;
            now = SystemClock.elapsedRealtime();
            if (entry != null && entry.bits > now) return (List) entry.child;
            List apps = queryLaunchableApps();
            this.state = new BitTree(apps, now + 60_000L, 1);
            return apps;
        }
    }

    /**
     * Keeps the first entry per package, and skips results with no activity info or package name,
     * names that validatePackageName rejects, and this app's own package.
     */
    public List queryLaunchableApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = (PackageManager) versionOrPackageManager;
        // API 33 and newer take the flags as a ResolveInfoFlags object; older versions use
        // MATCH_ALL.
        List<ResolveInfo> resolved = Build.VERSION.SDK_INT >= 33 ? packageManager.queryIntentActivities(intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL))
                : packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        LinkedHashMap unique = new LinkedHashMap<>();
        for (ResolveInfo info : resolved) {
            if (info.activityInfo == null || info.activityInfo.packageName == null) continue;
            String packageName;
            try {
                packageName = XrayProfiles.validatePackageName(info.activityInfo.packageName);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (((Context) listenersOrContext).getPackageName().equals(packageName)
                    || unique.containsKey(packageName)) continue;
            // A null or blank label falls back to the package name.
            CharSequence label = info.loadLabel(packageManager);
            unique.put(
                    packageName,
                    new AppEntry(
                            packageName,
                            label == null || label.toString().trim().isEmpty()
                                    ? packageName
                                    : label.toString().trim(),
                            info.loadIcon(packageManager)));
        }
        ArrayList result = new ArrayList<>(unique.values());
        Collator collator = Collator.getInstance();
        // Labels sort by the default locale's collation, and equal labels by package name.
        result.sort(Comparator.comparing((AppEntry app) -> app.label, collator)
                .thenComparing(app -> app.packageName));
        return Collections.unmodifiableList(result);
    }

    /**
     * Rejects a confirmed state with no session, stamps the state with the next counter value (1
     * on the first publish), stores it, then notifies listeners.
     */
    public void publishSession(SubscriptionPlan session, boolean confirmed, boolean cached) {
        if (session == null && confirmed)
            throw new IllegalArgumentException("missing_provisional_session");
        PromotionState next = new PromotionState(session, confirmed, cached,
                ((AtomicLong) versionOrPackageManager).incrementAndGet());
        // Stored before the callbacks run, so reading state during a callback gives this publish.
        this.state = next;
        // Iteration walks a snapshot of the copy-on-write set, so changes to it during callbacks
        // do not affect this loop.
        for (ActivityHolder callback : ((CopyOnWriteArraySet<ActivityHolder>) listenersOrContext)) {
            MainActivity activity = callback.activity;
            activity.applySessionState(next, next.cached);
        }
    }


    public LaunchableAppRepository(MainActivity activity) {
        this.listenersOrContext = activity.getApplicationContext();
        this.versionOrPackageManager = ((Context) this.listenersOrContext).getPackageManager();
    }

}
