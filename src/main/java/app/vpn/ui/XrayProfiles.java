package app.vpn.ui;

import android.app.LocaleManager;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.ColorUtils;
import androidx.core.os.LocaleListCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.welnenix.vpn.R;

public abstract class XrayProfiles {
    /**
     * Three opaque colours in ARGB form; the top byte 0xff is full alpha.
     */
    public static final int[] PALETTE = {0xff1ae6e6, 0xff4ff0b9, 0xffd4f871};

    /**
     * Expected byte length of the bundled domain list; copyVerifiedAsset rejects a copy of any
     * other length before it computes the hash.
     */
    static final long RU_DOMAIN_SIZE = 45L;
    /**
     * Lowercase hex SHA-256 of the same asset, in the form sha256Hex produces; it must change
     * together with the asset and its size, or every install fails verification.
     */
    static final String RU_DOMAIN_SHA256 = "d88d47fcf5d979de6599e7af9f6cd242b32e24f58523ec5041c5816b42e4e33f";
    static final long RU_IP_SIZE = 36L;
    static final String RU_IP_SHA256 = "90739a717580308d62d27d0049d3b31831f2b1b9ecb1a452fe2889e7f0d8f7ed";

    /**
     * Synchronized on the class, so two threads cannot install into the same directory at once and
     * race on the rename. The file names must match the ones named by the ext: rules in
     * buildXrayConfig.
     */
    public static synchronized void installRoutingAssets(
        AssetManager assets,
        File directory
    ) throws IOException {
        // Creates the directory when it is missing; mkdirs can return false when another process
        // created it meanwhile, which is why isDirectory is checked first.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("routing_directory_unavailable");
        }
        copyVerifiedAsset(
            assets,
            directory,
            "nova-ru-domains-20261004.dat",
            RU_DOMAIN_SIZE,
            RU_DOMAIN_SHA256
        );
        // Runs only after the domain file has installed, because any failure in the first copy
        // throws out of this method.
        copyVerifiedAsset(
            assets,
            directory,
            "nova-ru-ip-20261001.dat",
            RU_IP_SIZE,
            RU_IP_SHA256
        );
    }

    /**
     * Normalizes an entered key: it trims, uppercases with the root locale and drops hyphens and
     * whitespace. Exactly 20 remaining characters are regrouped in fours, so "abcd efgh-ijkl mnop
     * qrst" becomes "ABCD-EFGH-IJKL-MNOP-QRST". Any other length returns the trimmed, uppercased
     * text with its separators untouched, and null gives an empty string.
     */
    public static String formatKeyGroups(CharSequence value) {
        if (value == null) return "";
        String normalized = value.toString().trim().toUpperCase(Locale.ROOT);
        StringBuilder compact = new StringBuilder(20);
        for (int index = 0; index < normalized.length(); index++) {
            char character = normalized.charAt(index);
            if (character != '-' && !Character.isWhitespace(character)) {
                compact.append(character);
            }
        }
        // The 20-character check is made after separators are removed, so input that is already
        // grouped with hyphens is accepted too.
        if (compact.length() != 20) return normalized;
        StringBuilder formatted = new StringBuilder(24);
        for (int index = 0; index < compact.length(); index++) {
            // A hyphen goes before positions 4, 8, 12 and 16, giving five groups and a
            // 24-character result.
            if (index > 0 && index % 4 == 0) formatted.append('-');
            formatted.append(compact.charAt(index));
        }
        return formatted.toString();
    }

    /**
     * Returns "ru" or "en" only.
     */
    public static String resolveLanguage(Context context) {
        SharedPreferences preferences =
            context.getApplicationContext().getSharedPreferences("welnenix_vpn_display", Context.MODE_PRIVATE);
        // A stored value other than the two supported codes is ignored rather than trusted, so a
        // stale or corrupt preference falls back to the locale checks below.
        String saved = preferences.getString("language", null);
        if (isSupportedLanguage(saved)) {
            return saved;
        }
        // Order of precedence: saved choice, per-app locale, device configuration, JVM default.
        // Any language other than English resolves to "ru".
        // appcompat 1.3.1 has no getApplicationLocales: the framework's LocaleManager has them.
        LocaleList appLocales = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? context.getSystemService(LocaleManager.class).getApplicationLocales()
            : LocaleList.getEmptyLocaleList();
        // Only the first locale in each list decides the result.
        Locale appLocale = appLocales.isEmpty() ? null : appLocales.get(0);
        if (appLocale != null) {
            return "en".equalsIgnoreCase(appLocale.getLanguage()) ? "en" : "ru";
        }
        LocaleList configLocales = context.getResources().getConfiguration().getLocales();
        Locale locale = LocaleListCompat.wrap(configLocales).isEmpty()
            ? null
            : configLocales.get(0);
        // With an empty configuration list the JVM default locale decides, so an English device
        // default still yields "en".
        return "en".equalsIgnoreCase((locale == null ? Locale.getDefault() : locale).getLanguage()) ? "en" : "ru";
    }

    /**
     * Exact, case-sensitive match; "EN" or "en-US" are not supported values.
     */
    public static boolean isSupportedLanguage(String value) {
        return "ru".equals(value) || "en".equals(value);
    }

    /**
     * Builds the intent but does not launch it; the caller starts it. The URI is set on the intent
     * produced by the builder, so the tab opens with the dark toolbar and navigation colours,
     * shows the page title and hides the share action.
     */
    public static Intent buildCustomTabIntent(String uri) {
        Intent intent = new CustomTabsIntent.Builder()
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .setDefaultColorSchemeParams(
                new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(0xff050a0b)
                    .setNavigationBarColor(0xff050a0b)
                    .build()
            )
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .build()
            .intent;
        intent.setData(Uri.parse(uri));
        return intent;
    }

    /**
     * Opens the URI with whatever app handles ACTION_VIEW; when no app does, a long toast is shown
     * instead of letting ActivityNotFoundException reach the caller.
     */
    public static void openUrl(Activity activity, String uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, R.string.activation_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the view a slight shrink while pressed. Nothing is installed when system animations
     * are off, so the view keeps any state list animator it already had.
     */
    public static void applyPressAnimation(View view) {
        if (!animationsEnabled(view)) return;
        StateListAnimator anim = new StateListAnimator();
        // The pressed state is listed first because a StateListAnimator runs the first entry whose
        // states match; with the empty catch-all first, the press scale would never play.
        anim.addState(
            new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
            createScaleAnimator(0.985f, 100L)
        );
        // The empty state set matches every state, so releasing or disabling the view animates
        // back to full size over 180 ms.
        anim.addState(new int[]{}, createScaleAnimator(1.0f, 180L));
        view.setStateListAnimator(anim);
    }

    /**
     * Reports whether the user has left animator durations switched on.
     */
    public static boolean animationsEnabled(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the framework reports this directly.
            return ValueAnimator.areAnimatorsEnabled();
        }
        // Older versions read the global animator duration scale, defaulting to 1 when unset; a
        // scale of 0 means animations are off.
        float legacyScale = Settings.Global.getFloat(
            view.getContext().getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1.0f
        );
        return legacyScale > 0f;
    }

    /**
     * The target is left null because a StateListAnimator sets it to the view it is attached to.
     * Both axes animate together, so the view scales uniformly around its pivot.
     */
    public static ObjectAnimator createScaleAnimator(float value, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
            (Object) null,
            PropertyValuesHolder.ofFloat(View.SCALE_X, value),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, value)
        );
        animator.setDuration(duration);
        animator.setInterpolator(new PathInterpolator(0.2f, 0.7f, 0.2f, 1f));
        return animator;
    }

    /**
     * Chooses a text colour for the given surface, keeping the preferred colour when its contrast
     * ratio reaches 4.5:1.
     */
    public static int pickReadableColor(int preferred, int darkSurface) {
        if (ColorUtils.calculateContrast(preferred, darkSurface) >= 4.5d) return preferred;
        // Fall back to whichever of the light and dark text colors reads better.
        double whiteContrast = ColorUtils.calculateContrast(0xfff1faf9, darkSurface);
        double darkContrast = ColorUtils.calculateContrast(0xff04120f, darkSurface);
        int fallback = whiteContrast >= darkContrast ? 0xfff1faf9 : 0xff04120f;
        // If neither candidate text colour reaches 4.5:1, pure black or white is chosen by the
        // surface luminance: above 0.179 the surface counts as light and gets black text.
        if (ColorUtils.calculateContrast(fallback, darkSurface) >= 4.5d) return fallback;
        return ColorUtils.calculateLuminance(darkSurface) > 0.179d ? Color.BLACK : Color.WHITE;
    }

    /**
     * Blends two ARGB colours channel by channel, with mix clamped to 0..1. For example,
     * 0xff000000 to 0xffffffff at 0.5 gives 0 + 255 × 0.5 = 127.5, rounded to 128, in each colour
     * channel, so the result is 0xff808080; the equal alpha stays at 0xff.
     */
    public static int blendColor(int from, int to, float mix) {
        float factor = Math.max(0f, Math.min(1f, mix));
        int result = 0;
        // Shifts 0, 8, 16 and 24 visit blue, green, red and alpha. Each rounded channel stays
        // within 0..255, so OR-ing it into place never spills into a neighbouring channel.
        for (int shift = 0; shift <= 24; shift += 8) {
            int start = (from >>> shift) & 0xff;
            int finish = (to >>> shift) & 0xff;
            int channel = Math.round(start + (finish - start) * factor);
            result |= channel << shift;
        }
        return result;
    }

    public static String normalizeDomain(String value) {
        if (value == null) throw new IllegalArgumentException("domain_missing");
        String normalized = value.trim();
        // Only one trailing dot is removed; a name ending in two dots keeps one and then fails the
        // empty-label check below.
        if (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // Characters of paths, ports, wildcards and user info are refused before IDN conversion,
        // so a URL or pattern cannot slip through as a name.
        if (normalized.isEmpty() || normalized.indexOf('/') >= 0 || normalized.indexOf(':') >= 0
            || normalized.indexOf('*') >= 0 || normalized.indexOf('@') >= 0) {
            throw new IllegalArgumentException("domain_invalid");
        }
        try {
            // STD3 rules allow only letters, digits and hyphens in each label, and non-ASCII
            // labels are converted to their ASCII form before lowercasing.
            normalized = IDN.toASCII(normalized, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("domain_invalid", e);
        }
        // indexOf('.') <= 0 rejects both a name with no dot and one that starts with a dot, so a
        // single-label name is never accepted; 253 is the DNS limit on name length.
        if (normalized.isEmpty() || normalized.length() > 253 || normalized.indexOf('.') <= 0) {
            throw new IllegalArgumentException("domain_invalid");
        }
        // The -1 limit keeps empty labels, so "a..b" is caught here; each label must be 1 to 63
        // characters and must not start or end with a hyphen.
        for (String label : normalized.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63 || label.charAt(0) == '-' ||
                label.charAt(label.length() - 1) == '-') {
                throw new IllegalArgumentException("domain_invalid");
            }
        }
        // Bare IPv4 addresses are not accepted as domains.
        String[] octets = normalized.split("\\.", -1);
        if (octets.length == 4) {
            boolean allNumeric = true;
            for (String octet : octets) {
                if (octet.isEmpty() || octet.length() > 3) {
                    allNumeric = false;
                    break;
                }
                int numeric = 0;
                for (int index = 0; index < octet.length(); index++) {
                    char digit = octet.charAt(index);
                    if (digit < '0' || digit > '9') {
                        allNumeric = false;
                        break;
                    }
                    numeric = numeric * 10 + digit - '0';
                }
                // Stops the outer loop once a label is known not to be numeric, so the number
                // check below never sees a partial value.
                if (!allNumeric) break;
                if (numeric > 255) {
                    allNumeric = false;
                    break;
                }
            }
            if (allNumeric) throw new IllegalArgumentException("domain_invalid");
        }
        return normalized;
    }

    /**
     * True only for the two error codes that describe the device itself rather than the account.
     */
    public static boolean isDeviceError(String error) {
        return "device_revoked".equals(error) || "device_slot_inactive".equals(error);
    }

    /**
     * An explicit error code takes precedence over the plan. Revoked gives 4 and an inactive slot
     * gives 3, whether they come from the error or from the plan's device access. Otherwise only
     * an access of "active" gives 2, and no plan or any other access gives 1.
     */
    public static int deviceStatusCodeFromInfo(SubscriptionPlan plan, String error) {
        if ("device_revoked".equals(error)) return 4;
        if ("device_slot_inactive".equals(error)) return 3;
        if (plan == null) return 1;
        if ("device_revoked".equals(plan.devicePlan.access)) return 4;
        if ("device_slot_inactive".equals(plan.devicePlan.access)) return 3;
        return "active".equals(plan.devicePlan.access) ? 2 : 1;
    }

    /**
     * Simpler mapping when only the plan is known: no plan gives 1, an active plan 2, and any
     * inactive plan 3.
     */
    public static int deviceStatusCode(SubscriptionPlan plan) {
        if (plan == null) return 1;
        return plan.active ? 2 : 3;
    }

    /**
     * A 401 counts as an authentication failure only when its message is neither the
     * update-required code nor one of the device errors, which each have their own handling.
     */
    public static boolean isAuthFailure(ApiException error) {
        return error.code == 401 && !"client_update_required".equals(error.message) &&
            !isDeviceError(error.message);
    }

    /**
     * Only the four known plan names are added to the link; anything else, including null or a
     * blank name after trimming, gives the link without a plan.
     */
    public static String renewUrl(String billingPlan) {
        String plan = billingPlan == null ? "" : billingPlan.trim();
        switch (plan) {
            case "month":
            case "quarter":
            case "year":
            case "extra_devices_5":
                return "https://portal.example/renew?plan=" + plan;
            default:
                return "https://portal.example/renew";
        }
    }

    /**
     * Throws unless the URI is the plan's renew link followed by "#checkout=" and exactly 43
     * characters from A-Z, a-z, 0-9, underscore and hyphen. An unknown plan gives an empty prefix,
     * so every URI is rejected for it.
     */
    public static void validateCheckoutUrl(String uri, String billingPlan) {
        String base = renewUrl(billingPlan);
        String prefix = base.equals("https://portal.example/renew") ? "" : base + "#checkout=";
        if (prefix.isEmpty() || !uri.startsWith(prefix) ||
            !uri.substring(prefix.length()).matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("checkout_url_invalid");
        }
    }

    /**
     * Parses a comma-separated ALPN list. Null or empty gives an empty array, which
     * buildTrojanConfig then leaves out of the TLS settings. For example, "h2, http/1.1" gives
     * ["h2","http/1.1"].
     */
    public static JSONArray parseAlpnList(String value) {
        JSONArray protocols = new JSONArray();
        if (value == null || value.isEmpty()) return protocols;
        // The -1 limit keeps empty entries, so "h2," or "h2,,http/1.1" produces a blank token that
        // fails the pattern below rather than being silently dropped.
        String[] tokens = value.split(",", -1);
        if (tokens.length > 8) throw new IllegalArgumentException("xray_profile_alpn_invalid");
        for (String token : tokens) {
            String normalized = token.trim();
            if (!normalized.matches("[A-Za-z0-9._/-]{1,64}")) {
                throw new IllegalArgumentException("xray_profile_alpn_invalid");
            }
            protocols.put(normalized);
        }
        return protocols;
    }

    /**
     * Streams the file through SHA-256 in 8 KiB blocks and returns 64 lowercase hex characters,
     * the form the expected digest constants use.
     */
    public static String sha256Hex(File file) throws IOException {
        String characters = "0123456789abcdef";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("routing_digest_unavailable", e);
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Each byte becomes two characters, high nibble first; masking with 0xff first keeps a
            // negative byte from shifting in sign bits, so 0xa7 gives index 10 then 7, "a7".
            result.append(characters.charAt((value & 0xff) >> 4))
                .append(characters.charAt(value & 0x0f));
        }
        return result.toString();
    }

    /**
     * Installs one bundled asset only when its copy on disk is missing or differs. The copy goes
     * into a staging file in the same directory and is renamed over the destination once its size
     * and hash match, so readers see either the old file or the complete new one. The staging file
     * is removed on every failure path.
     */
    public static void copyVerifiedAsset(
        AssetManager assets,
        File directory,
        String assetName,
        long expectedSize,
        String expectedSha256
    ) throws IOException {
        File destination = new File(directory, assetName);
        // Fast path: an existing file with the right length and digest is kept as it is. Length is
        // compared first, so a wrong-sized file is replaced without being hashed.
        if (destination.isFile() && destination.length() == expectedSize &&
            expectedSha256.equals(sha256Hex(destination))) {
            return;
        }
        // Staging in the destination directory keeps both files on one filesystem, which is what
        // lets the rename below replace the destination atomically.
        File staging = File.createTempFile("nova-routing-", ".tmp", directory);
        boolean installed = false;
        try {
            try (InputStream input = assets.open(assetName);
                 FileOutputStream output = new FileOutputStream(staging)) {
                byte[] buffer = new byte[8192];
                int read;
                long copied = 0L;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    // Stop as soon as the asset grows past its expected size.
                    if (copied > expectedSize) throw new IOException("routing_asset_invalid");
                    output.write(buffer, 0, read);
                }
                // Flushes the data to storage before the rename, so a crash cannot leave a renamed
                // but incomplete file.
                output.getFD().sync();
            }
            // Checked again after the copy because a short asset passes the in-loop size guard;
            // only the exact length and digest are accepted.
            if (staging.length() != expectedSize
                || !expectedSha256.equals(sha256Hex(staging))) {
                throw new IOException("routing_asset_invalid");
            }
            try {
                Os.rename(staging.getAbsolutePath(), destination.getAbsolutePath());
                installed = true;
            } catch (ErrnoException e) {
                throw new IOException("routing_asset_install_failed", e);
            }
        } finally {
            // The staging file is deleted whenever the rename did not happen. After a successful
            // rename it no longer exists under its old name, so the installed flag skips the
            // delete.
            if (!installed && staging.exists() && !staging.delete()) {
                throw new IOException("routing_temp_cleanup_failed");
            }
        }
    }

    /**
     * Wraps a server outbound in the full tunnel configuration. The direct domains are normalized,
     * and any invalid name makes the whole call throw. Traffic to those domains, to the bundled
     * domain category and to the bundled IP list goes out directly, and everything else uses the
     * server outbound.
     */
    public static JSONObject buildXrayConfig(JSONObject serverOutbound, SortedSet<String> directDomains)
        throws JSONException {
        if (directDomains == null) throw new IllegalArgumentException("direct_domains_missing");
        // A sorted set removes duplicates after normalization, so "A.Lan" and "a.lan." count once,
        // and the rule lists domains in a stable order.
        SortedSet<String> exceptions = new TreeSet<>();
        for (String domain : directDomains) {
            exceptions.add(normalizeDomain(domain));
            // The limit applies to distinct normalized names: a 65th distinct domain throws, but
            // repeated entries do not use up the allowance.
            if (exceptions.size() > 64) {
                throw new IllegalArgumentException("too_many_direct_domains");
            }
        }
        JSONObject tunSettings = new JSONObject()
            .put("name", "xray0")
            .put("mtu", 1500)
            .put("userLevel", 0);
        JSONObject tunInbound = new JSONObject()
            .put("tag", "tun")
            .put("protocol", "tun")
            .put("settings", tunSettings);
        // Sniffing reads HTTP, TLS and QUIC hostnames so the domain rules can match traffic that
        // arrives by IP; routeOnly uses the sniffed name for routing without changing the
        // connection's destination.
        tunInbound.put("sniffing", new JSONObject()
            .put("enabled", true)
            .put("destOverride", new JSONArray().put("http").put("tls").put("quic"))
            .put("routeOnly", true));
        // Turns on uplink and downlink counters for outbounds, which produce the per-tag figures
        // formatTrafficStats reads.
        JSONObject policy = new JSONObject()
            .put("system", new JSONObject()
                .put("statsOutboundUplink", true)
                .put("statsOutboundDownlink", true));
        JSONObject config = new JSONObject()
            .put("log", new JSONObject().put("loglevel", "warning"))
            .put("policy", policy)
            .put("inbounds", new JSONArray().put(tunInbound))
            .put("outbounds", new JSONArray()
                .put(serverOutbound)
                .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(new JSONObject().put("tag", "block").put("protocol", "blackhole")));
        JSONArray rules = new JSONArray();
        // The user's rule is added only when there is at least one domain, and it comes before the
        // bundled lists so it is checked first.
        if (!exceptions.isEmpty()) {
            JSONArray domainMatchers = new JSONArray();
            for (String domain : exceptions) domainMatchers.put("domain:" + domain);
            rules.put(new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray().put("tun"))
                .put("domain", domainMatchers)
                .put("outboundTag", "direct"));
        }

        // The ext: entries name files by their installed names, so these strings must match the
        // names used in installRoutingAssets.
        rules.put(new JSONObject()
            .put("type", "field")
            .put("inboundTag", new JSONArray().put("tun"))
            .put("domain", new JSONArray().put("ext:nova-ru-domains-20261004.dat:category-ru"))
            .put("outboundTag", "direct"));
        rules.put(new JSONObject()
            .put("type", "field")
            .put("inboundTag", new JSONArray().put("tun"))
            .put("ip", new JSONArray().put("ext:nova-ru-ip-20261001.dat:ru"))
            .put("outboundTag", "direct"));
        // Unmatched TUN traffic falls through to the first server.
        config.put("routing", new JSONObject()
            .put("domainStrategy", "AsIs")
            .put("rules", rules));
        return config;
    }

    public static JSONObject buildTrojanConfig(
        String serverHost,
        int serverPort,
        String password,
        String tlsServerName,
        String tlsFingerprint,
        JSONArray alpn,
        SortedSet<String> directDomains
    ) throws JSONException {
        JSONObject tlsSettings = new JSONObject()
            .put("serverName", tlsServerName)
            .put("fingerprint", tlsFingerprint);
        if (alpn.length() > 0) tlsSettings.put("alpn", alpn);
        JSONObject outbound = new JSONObject()
            .put("tag", "welnenix-proxy")
            .put("protocol", "trojan")
            .put("settings", new JSONObject().put("servers", new JSONArray().put(new JSONObject()
                .put("address", serverHost)
                .put("port", serverPort)
                .put("password", password))))
            .put("streamSettings", new JSONObject()
                .put("network", "tcp")
                .put("tcpSettings", new JSONObject().put("header", new JSONObject().put("type", "none")))
                .put("security", "tls")
                .put("tlsSettings", tlsSettings));
        return buildXrayConfig(outbound, directDomains);
    }

    public static String trojanUriToConfig(String value, SortedSet<String> directDomains) {
        try {
            URI uri = new URI(value);
            if (!"trojan".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException("xray_profile_scheme_invalid");
            }
            // The password is the link's decoded user info, trimmed by requireNonBlank.
            String password = requireNonBlank(uri.getUserInfo(), "xray_profile_password_invalid");
            String host = requireNonBlank(uri.getHost(), "xray_profile_host_invalid");
            // getPort returns -1 when the link has no port, so a missing port is rejected here
            // together with out-of-range values.
            int port = uri.getPort();
            if (port < 1 || port > 65_535) {
                throw new IllegalArgumentException("xray_profile_port_invalid");
            }
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String security = requireNonBlank(query.get("security"), "xray_profile_security_invalid");
            String type = requireNonBlank(query.get("type"), "xray_profile_network_invalid");
            String fingerprint = requireNonBlank(query.get("fp"), "xray_profile_fingerprint_invalid");
            String tlsServerName = requireNonBlank(query.get("sni"), "xray_profile_sni_invalid");
            String headerType = query.get("headerType");
            // Only TLS over TCP with the "edge" fingerprint is accepted, and these values are
            // compared case-sensitively, unlike the scheme. The host and SNI must be plain ASCII
            // names of up to 253 characters, and the password at most 512 characters.
            if (!"tls".equals(security) || !"tcp".equals(type) || !"edge".equals(fingerprint) ||
                password.length() > 512 ||
                !host.matches("[A-Za-z0-9.-]{1,253}") ||
                !tlsServerName.matches("[A-Za-z0-9.-]{1,253}")) {
                throw new IllegalArgumentException("xray_profile_invalid");
            }
            // headerType may be absent, but if present it must be "none", matching the fixed
            // header type in buildTrojanConfig.
            if (headerType != null && !"none".equals(headerType)) {
                throw new IllegalArgumentException("xray_profile_header_invalid");
            }
            return buildTrojanConfig(host, port, password, tlsServerName, fingerprint,
                parseAlpnList(query.get("alpn")), directDomains).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("xray_configuration_invalid", e);
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
            throw new IllegalArgumentException("xray_profile_invalid", e);
        }
    }

    /**
     * Builds a VLESS outbound with REALITY security on TCP. An empty flow leaves the flow key out,
     * and show is set to false.
     */
    public static JSONObject buildVlessRealityConfig(
        String serverHost,
        int serverPort,
        String userId,
        String flow,
        String serverName,
        String publicKey,
        String shortId,
        String fingerprint,
        String spiderX,
        SortedSet<String> directDomains
    ) throws JSONException {
        JSONObject user = new JSONObject().put("id", userId).put("encryption", "none");
        if (!flow.isEmpty()) user.put("flow", flow);
        JSONObject outbound = new JSONObject()
            .put("tag", "welnenix-proxy")
            .put("protocol", "vless")
            .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                .put("address", serverHost)
                .put("port", serverPort)
                .put("users", new JSONArray().put(user)))))
            .put("streamSettings", new JSONObject()
                .put("network", "tcp")
                .put("tcpSettings", new JSONObject().put("header", new JSONObject().put("type", "none")))
                .put("security", "reality")
                .put("realitySettings", new JSONObject()
                    .put("show", false)
                    .put("serverName", serverName)
                    .put("fingerprint", fingerprint)
                    .put("publicKey", publicKey)
                    .put("shortId", shortId)
                    .put("spiderX", spiderX)));
        return buildXrayConfig(outbound, directDomains);
    }

    public static String vlessRealityUriToConfig(String value, SortedSet<String> directDomains) {
        try {
            URI uri = new URI(value);
            if (!"vless".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException("xray_profile_scheme_invalid");
            }
            String userId = requireNonBlank(uri.getUserInfo(), "xray_profile_id_invalid");
            String host = requireNonBlank(uri.getHost(), "xray_profile_host_invalid");
            int port = uri.getPort();
            if (port < 1 || port > 65_535) {
                throw new IllegalArgumentException("xray_profile_port_invalid");
            }
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String security = requireNonBlank(query.get("security"), "xray_profile_security_invalid");
            String type = requireNonBlank(query.get("type"), "xray_profile_network_invalid");
            String encryption = requireNonBlank(query.get("encryption"), "xray_profile_encryption_invalid");
            String fingerprint = requireNonBlank(query.get("fp"), "xray_profile_fingerprint_invalid");
            String serverName = requireNonBlank(query.get("sni"), "xray_profile_sni_invalid");
            String publicKey = requireNonBlank(query.get("pbk"), "xray_profile_public_key_invalid");
            String shortId = requireNonBlank(query.get("sid"), "xray_profile_short_id_invalid");
            String headerType = query.get("headerType");
            String flow = query.get("flow");
            String spiderX = query.get("spx");
            // Requires REALITY over TCP with no encryption and the "edge" fingerprint. The user id
            // must be 36 hex or hyphen characters, the public key 43 characters from A-Z, a-z,
            // 0-9, underscore and hyphen, and the short id 1 to 16 hex digits.
            if (!"reality".equals(security) ||
                !"tcp".equals(type) ||
                !"none".equals(encryption) ||
                !"edge".equals(fingerprint) ||
                !userId.matches("[0-9a-fA-F-]{36}") ||
                !publicKey.matches("[A-Za-z0-9_-]{43}") ||
                !shortId.matches("[0-9a-fA-F]{1,16}") ||
                !serverName.matches("[A-Za-z0-9.-]{1,253}")) {
                throw new IllegalArgumentException("xray_profile_invalid");
            }
            // A flow, if given, may only be xtls-rprx-vision; an absent flow is passed on as an
            // empty string, which leaves the flow key out of the user.
            if (flow != null && !"xtls-rprx-vision".equals(flow)) {
                throw new IllegalArgumentException("xray_profile_flow_invalid");
            }
            if (headerType != null && !"none".equals(headerType)) {
                throw new IllegalArgumentException("xray_profile_header_invalid");
            }
            // When spx is missing, the spider path defaults to "/".
            return buildVlessRealityConfig(host, port, userId, flow == null ? "" : flow,
                serverName, publicKey, shortId, fingerprint, spiderX == null ? "/" : spiderX,
                directDomains).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("xray_configuration_invalid", e);
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
            throw new IllegalArgumentException("xray_profile_invalid", e);
        }
    }

    public static String vlessWsUriToConfig(String value, SortedSet<String> directDomains) {
        try {
            URI uri = new URI(value);
            if (!"vless".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException("xray_profile_scheme_invalid");
            }
            String userId = requireNonBlank(uri.getUserInfo(), "xray_profile_id_invalid");
            String host = requireNonBlank(uri.getHost(), "xray_profile_host_invalid");
            // No separate range check is needed because the condition below accepts only 443.
            int port = uri.getPort();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String security = requireNonBlank(query.get("security"), "xray_profile_security_invalid");
            String type = requireNonBlank(query.get("type"), "xray_profile_network_invalid");
            String encryption = requireNonBlank(query.get("encryption"), "xray_profile_encryption_invalid");
            String fingerprint = requireNonBlank(query.get("fp"), "xray_profile_fingerprint_invalid");
            String serverName = requireNonBlank(query.get("sni"), "xray_profile_sni_invalid");
            String wsHost = requireNonBlank(query.get("host"), "xray_profile_host_header_invalid");
            String path = requireNonBlank(query.get("path"), "xray_profile_path_invalid");
            if (port != 443 || !"proxy.example".equals(host) ||
                !"tls".equals(security) || !"ws".equals(type) ||
                !"none".equals(encryption) || !"edge".equals(fingerprint) ||
                !userId.matches("[0-9a-fA-F-]{36}") ||
                !"proxy.example".equals(serverName) ||
                !"proxy.example".equals(wsHost) ||
                !path.matches("/edge-[a-z0-9-]{1,32}")) {
                throw new IllegalArgumentException("xray_profile_invalid");
            }
            JSONObject user = new JSONObject().put("id", userId).put("encryption", "none");
            JSONObject outbound = new JSONObject()
                .put("tag", "welnenix-proxy")
                .put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                    .put("address", host)
                    .put("port", port)
                    .put("users", new JSONArray().put(user)))))
                .put("streamSettings", new JSONObject()
                    .put("network", "ws")
                    .put("security", "tls")
                    .put("wsSettings", new JSONObject()
                        .put("path", path)
                        .put("headers", new JSONObject().put("Host", wsHost)))
                    .put("tlsSettings", new JSONObject()
                        .put("serverName", serverName)
                        .put("fingerprint", fingerprint)));
            return buildXrayConfig(outbound, directDomains).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("xray_configuration_invalid", e);
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException) throw (IllegalArgumentException) e;
            throw new IllegalArgumentException("xray_profile_invalid", e);
        }
    }

    // "auto" expands to the primary server and the others, ordered by latency: the first is the
    // best measured (TunnelTask's automatic switch reconnects to it); without fresh samples the
    // primary stays first.
    public static List<String> orderedServerIds(String serverId, ServerCatalog catalog, HashMap pings, long now) {
        // Any id other than "auto" is returned unchanged as a one-element list.
        if (!"auto".equals(serverId)) {
            return Collections.singletonList(serverId);
        }
        if (catalog != null) {
            // The catalog's first value is used as the primary server id and its second as the
            // server list.
            List<Server> servers = (List<Server>) catalog.second;
            if (!servers.isEmpty()) {
                ArrayList<String> ids = new ArrayList<>(servers.size());
                String primaryId = (String) catalog.first;
                // The primary id is added first even when it is not in the list, and the loop
                // skips it so it appears only once.
                ids.add(primaryId);
                for (Server server : servers) {
                    if (!server.id.equals(primaryId)) {
                        ids.add(server.id);
                    }
                }
                // List.sort is stable, so servers that compare equal keep their insertion order
                // and the primary stays ahead of them.
                ids.sort(new LatencyComparator(pings, now));
                return Collections.unmodifiableList(ids);
            }
        }
        // With no catalog or an empty server list, "auto" is returned as it is, unresolved.
        return Collections.singletonList("auto");
    }

    /**
     * A null listener stays null, so clearing a click listener still works through this wrapper;
     * any other listener is wrapped in a RowAction.
     */
    public static View.OnClickListener wrapClickListener(View.OnClickListener listener) {
        if (listener == null) {
            return null;
        }
        return new RowAction(listener, 4, null);
    }

    /**
     * Reports only the proxy outbound's counters, ignoring direct and block traffic.
     */
    public static String formatTrafficStats(String stats) {
        long uplink = 0L;
        long downlink = 0L;
        if (stats != null) {
            // Entries look like "tag,direction,bytes". Repeated entries keep the largest value
            // rather than a sum. For example,
            // "welnenix-proxy,uplink,120;welnenix-proxy,uplink,80;direct,downlink,9" gives
            // "outbound_tx=120,outbound_rx=0".
            for (String entry : stats.split(";")) {
                // The -1 limit keeps a trailing empty field, so "tag,uplink," has three fields and
                // its empty byte count becomes 0 instead of the entry being skipped.
                String[] fields = entry.split(",", -1);
                if (fields.length == 3 && "welnenix-proxy".equals(fields[0])) {
                    long bytes;
                    try {
                        bytes = Long.parseLong(fields[2]);
                        // Negative and unparsable counts are treated as 0, so they can never lower
                        // a total already seen.
                        if (bytes < 0L) {
                            bytes = 0L;
                        }
                    } catch (NumberFormatException e) {
                        bytes = 0L;
                    }
                    if ("uplink".equals(fields[1])) {
                        uplink = Math.max(uplink, bytes);
                    } else if ("downlink".equals(fields[1])) {
                        downlink = Math.max(downlink, bytes);
                    }
                }
            }
        }
        return "outbound_tx=" + uplink + ",outbound_rx=" + downlink;
    }

    public static String normalizeHostInput(String value) {
        if (value == null) throw new IllegalArgumentException("domain_missing");
        String source = value.trim();
        if (!source.contains("://")) return normalizeDomain(source);

        final URI uri;
        try {
            uri = new URI(source);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("domain_invalid", e);
        }
        String scheme = uri.getScheme();
        if (scheme == null || (!"http".equalsIgnoreCase(scheme) &&
            !"https".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("domain_invalid");
        }
        String authority = uri.getRawAuthority();
        // A URL with user info is refused, so "user@host" cannot be read as a host.
        if (authority == null || authority.isEmpty() || authority.indexOf('@') >= 0) {
            throw new IllegalArgumentException("domain_invalid");
        }
        String host = uri.getHost();
        // This branch runs when the URI parser recognized a host.
        if (host != null) {
            // An empty port such as "host:" still parses with a host and a port of -1, so the
            // trailing colon is checked directly.
            if (authority.endsWith(":")) throw new IllegalArgumentException("domain_invalid");
            int port = uri.getPort();
            // -1 means no port and is allowed; 0 is rejected.
            if (port == 0 || port > 65_535) throw new IllegalArgumentException("domain_invalid");
            return normalizeDomain(host);
        }

        // Reached when the URI parser left the host null, for example when the name has characters
        // outside its host grammar. Bracketed IPv6 literals are refused, and the authority is
        // split by hand before normalizeDomain checks the name.
        if (authority.charAt(0) == '[') throw new IllegalArgumentException("domain_invalid");
        int separator = authority.lastIndexOf(':');
        if (separator >= 0) {
            // More than one colon cannot be a single host and port, so it is rejected.
            if (authority.indexOf(':') != separator) {
                throw new IllegalArgumentException("domain_invalid");
            }
            String portText = authority.substring(separator + 1);
            if (portText.isEmpty()) throw new IllegalArgumentException("domain_invalid");
            int port = 0;
            for (int index = 0; index < portText.length(); index++) {
                char digit = portText.charAt(index);
                if (digit < '0' || digit > '9') {
                    throw new IllegalArgumentException("domain_invalid");
                }
                port = port * 10 + digit - '0';
                // Checked after each digit so a long digit string is rejected before the int can
                // overflow; "65536" fails on its last digit.
                if (port > 65_535) throw new IllegalArgumentException("domain_invalid");
            }
            if (port == 0) throw new IllegalArgumentException("domain_invalid");
            authority = authority.substring(0, separator);
        }
        return normalizeDomain(authority);
    }

    /**
     * Checks an application package name: 1 to 255 characters after trimming, split on dots into
     * segments that are each valid Java identifiers. "com.app" passes, while "com..app" and "1app"
     * fail. The trimmed name is returned.
     */
    public static String validatePackageName(String value) {
        if (value == null) throw new IllegalArgumentException("package_name_missing");
        String packageName = value.trim();
        if (packageName.isEmpty() || packageName.length() > 255) {
            throw new IllegalArgumentException("package_name_invalid");
        }
        for (String segment : packageName.split("\\.", -1)) {
            if (segment.isEmpty() || !Character.isJavaIdentifierStart(segment.charAt(0))) {
                throw new IllegalArgumentException("package_name_invalid");
            }
            for (int index = 1; index < segment.length(); index++) {
                if (!Character.isJavaIdentifierPart(segment.charAt(index))) {
                    throw new IllegalArgumentException("package_name_invalid");
                }
            }
        }
        return packageName;
    }

    /**
     * Returns a two-letter uppercase country code, or an empty string when there is none.
     */
    public static String countryCode(Server server) {
        String code = server.countryCode;
        // Only when the server has no code is one inferred, and only "DE", from keywords in the
        // lowercased name and location.
        if (code.isEmpty()) {
            String source = (server.name + ' ' + server.location).toLowerCase(Locale.ROOT);
            if (source.contains("германи") || source.contains("germany") ||
                source.contains("deutschland") || source.contains("frankfurt")) {
                code = "DE";
            }
        }
        // Only two letters A to Z pass. Lowercase is refused: "de" gives 'd' - 'A' = 35, which is
        // over 25, so the result is empty.
        if (code.length() != 2) return "";
        int first = code.charAt(0) - 'A';
        int second = code.charAt(1) - 'A';
        return first >= 0 && first <= 25 && second >= 0 && second <= 25 ? code : "";
    }

    /**
     * Throws with the given error code when the value is null or only whitespace. Otherwise it
     * returns the trimmed value, so callers compare and store it without surrounding spaces.
     */
    public static String requireNonBlank(String value, String error) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(error);
        }
        return value.trim();
    }

    /**
     * A token must be 6 to 64 characters, each printable ASCII from '!' to '~', so spaces and
     * control or non-ASCII characters are refused.
     */
    public static boolean isValidToken(String value) {
        if (value == null || value.length() < 6 || value.length() > 64) return false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < '!' || character > '~') return false;
        }
        return true;
    }

    /**
     * Splits a raw query into decoded, trimmed key-value pairs, keeping their order. A pair
     * without "=" gets an empty value, so "headerType" alone maps to "" rather than being absent.
     */
    public static LinkedHashMap<String, String> parseQuery(String rawQuery) {
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            // split drops trailing empty strings, so a final "&" is harmless, but "a=1&&b=2"
            // yields an empty pair whose key is empty, and that is rejected below.
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                String key;
                try {
                    // URLDecoder also turns "+" into a space, and the trim then removes it at the
                    // ends; a malformed percent escape throws IllegalArgumentException.
                    key = URLDecoder.decode(parts[0], "UTF-8").trim();
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException("utf8_unavailable", e);
                }
                String parameter;
                if (parts.length == 2) {
                    try {
                        parameter = URLDecoder.decode(parts[1], "UTF-8").trim();
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException("utf8_unavailable", e);
                    }
                } else {
                    parameter = "";
                }
                // Empty or repeated keys make the profile ambiguous.
                if (key.isEmpty() || parameters.put(key, parameter) != null) {
                    throw new IllegalArgumentException("xray_profile_query_invalid");
                }
            }
        }
        return parameters;
    }

}
