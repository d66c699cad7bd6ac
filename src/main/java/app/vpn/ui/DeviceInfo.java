package app.vpn.ui;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * One snapshot of the split-tunnel settings: the package names left out of the VPN and the domains
 * routed around it, both sorted and read-only.
 */
public final class DeviceInfo {
    public final SortedSet<String> excludedApps;
    public final SortedSet<String> excludedDomains;

    public DeviceInfo(SortedSet<String> excludedApps, SortedSet<String> excludedDomains) {
        this.excludedApps = Collections.unmodifiableSortedSet(excludedApps);
        this.excludedDomains = Collections.unmodifiableSortedSet(excludedDomains);
    }

    /**
     * Checks each package name with XrayProfiles.validatePackageName. When strict, an invalid name
     * throws IllegalArgumentException; otherwise it is left out.
     */
    public static SortedSet<String> normalizeApps(Set<String> apps, boolean strict) {
        TreeSet<String> result = new TreeSet<>();
        for (String app : apps) {
            try {
                result.add(XrayProfiles.validatePackageName(app));
            } catch (IllegalArgumentException e) {
                if (strict) throw e;
            }
        }
        return result;
    }

    /** Normalizes each domain with XrayProfiles.normalizeDomain; strict as in normalizeApps. */
    public static SortedSet<String> normalizeDomains(Set<String> domains, boolean strict) {
        TreeSet<String> result = new TreeSet<>();
        for (String domain : domains) {
            try {
                result.add(XrayProfiles.normalizeDomain(domain));
            } catch (IllegalArgumentException e) {
                if (strict) throw e;
            }
        }
        return result;
    }
}
