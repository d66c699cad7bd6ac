/*
 * Writes one secret only while the stored access token still equals the expected one; otherwise it
 * throws AccessTokenMismatchException and writes nothing.
 */
package app.vpn.ui;

import su.welnenix.vpn.MainActivity;

public final class TokenCheckedAction implements ThrowingAction {
    public final MainActivity activity;
    public final String expectedToken;
    public final String key;
    public final String value;

    public TokenCheckedAction(MainActivity activity, String expectedToken, String key, String value) {
        this.activity = activity;
        this.expectedToken = expectedToken;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() throws AccessTokenMismatchException, ClientException {
        MainActivity activity = this.activity;
        String currentToken = activity.secureStore.getSecret("access_token");

        // expectedToken must be non-null. A missing stored token comes back as null and counts as
        // a mismatch.
        if (!expectedToken.equals(currentToken)) {
            throw new AccessTokenMismatchException();
        }

        activity.secureStore.putSecret(key, value);
    }
}
