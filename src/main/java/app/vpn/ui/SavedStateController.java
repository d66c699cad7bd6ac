/*
 * Encodes and decodes a stored pending payment record tied to an access token through its
 * lowercase SHA-256 hex. Three stored forms are read: a bare 32-hex payment id, "v2:hash:id" and
 * "v3:hash:product:id"; buildPendingPayment always writes v3. resolvePendingPayment moves a record
 * to a new token. It rebuilds a bare id directly, checks any other form against the previous token
 * and rebuilds it, and returns null for anything it cannot verify.
 */
package app.vpn.ui;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// A pending payment record: payment id, product and legacy flag.
public final class SavedStateController {
    /**
     * The payment id.
     */
    public final Object owner;
    /**
     * The product name.
     */
    public final Object savedStateRegistry;
    /**
     * The legacy flag.
     */
    public boolean attached;

    public SavedStateController(String paymentId, String product, boolean legacy) {
        this.owner = paymentId;
        this.savedStateRegistry = product;
        this.attached = legacy;
    }

    /**
     * Yields 64 lowercase hex characters, two per digest byte, high nibble first; for a byte of
     * -1, the int 0xffffffff shifted right 4 and masked gives 0xf, so "ff" is written, and the
     * unsigned shift plus mask avoids sign trouble.
     */
    public static String sha256Hex(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("access_token_missing");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                builder.append(Character.forDigit(item >>> 4 & 0xf, 16));
                builder.append(Character.forDigit(item & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("sha256_unavailable", e);
        }
    }

    public static SavedStateController parsePendingPayment(String stored, String accessToken) {
        if (stored == null) {
            return null;
        }
        // A bare id is the oldest form: it carries no token hash, so it is accepted without any
        // check and marked legacy with product "subscription".
        if (stored.matches("[0-9a-f]{32}")) {
            return new SavedStateController(stored, "subscription", true);
        }
        // The -1 limit keeps trailing empty fields, so "v3:hash:subscription:id:" splits into 5
        // parts and is rejected instead of being trimmed to a valid-looking 4.
        String[] parts = stored.split(":", -1);
        boolean legacy = parts.length == 3 && "v2".equals(parts[0]);
        boolean versioned = parts.length == 4 && "v3".equals(parts[0]);
        // For v2 the id sits in parts[2] and there is no product; for v3 the product must be one
        // of two names and the id is parts[3]; either way parts[1] must be 64 hex characters.
        if (!legacy && !versioned || !parts[1].matches("[0-9a-f]{64}")
                || versioned && !parts[2].matches("(?:subscription|device_pack_5)")
                || !(versioned ? parts[3] : parts[2]).matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("pending_payment_invalid");
        }
        // A null or empty token makes sha256Hex throw IllegalArgumentException, the same type as a
        // format or hash error.
        String expected = sha256Hex(accessToken);
        String storedHash = parts[1];
        Charset charset = StandardCharsets.US_ASCII;
        // MessageDigest.isEqual compares the full arrays rather than stopping at the first
        // differing byte.
        if (!MessageDigest.isEqual(storedHash.getBytes(charset), expected.getBytes(charset))) {
            throw new IllegalArgumentException("pending_payment_credential_mismatch");
        }
        // The legacy flag is true only for v2 records, which also default to the "subscription"
        // product.
        return new SavedStateController(versioned ? parts[3] : parts[2], versioned ? parts[2] : "subscription", legacy);
    }

    /**
     * Output looks like "v3:<64 hex>:device_pack_5:<32 hex>", which parsePendingPayment reads back
     * as a non-legacy record.
     */
    public static String buildPendingPayment(String accessToken, String paymentId, String product) {
        if (paymentId == null || !paymentId.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("payment_id_invalid");
        }
        if (product == null || !product.matches("(?:subscription|device_pack_5)")) {
            throw new IllegalArgumentException("payment_product_invalid");
        }
        return "v3:" + sha256Hex(accessToken) + ":" + product + ":" + paymentId;
    }

    public static String resolvePendingPayment(String stored, String previousToken, String accessToken) {
        String result = null;
        if (stored == null) {
            return null;
        }
        if (stored.matches("[0-9a-f]{32}")) {
            // A bare id is rebound to the new token with product "subscription" and no check of
            // any old token.
            return buildPendingPayment(accessToken, stored, "subscription");
        }
        // Without a previous token, a hashed record cannot be checked, so the result stays null.
        if (previousToken != null && !previousToken.isEmpty()) {
            try {
                // Bad format, a hash made with another token, or a missing token all throw
                // IllegalArgumentException, which the empty catch turns into a null result.
                SavedStateController parsed = parsePendingPayment(stored, previousToken);
                if (parsed != null) {
                    result = buildPendingPayment(accessToken, (String) parsed.owner, (String) parsed.savedStateRegistry);
                }
            } catch (IllegalArgumentException e) {
            }
        }
        return result;
    }
}
