/*
 * Lists the payment provider ids the app accepts; isKnownProvider returns true for exactly two
 * strings, and cryptoProviders holds the crypto one.
 */
package app.vpn.ui;

import java.util.Collections;

public abstract class ProviderKinds {

    public static final java.util.List<String> cryptoProviders = Collections.singletonList("crypto_bot");

    public static boolean isKnownProvider(String provider) {
        return "yookassa".equals(provider) || "crypto_bot".equals(provider);
    }
}
