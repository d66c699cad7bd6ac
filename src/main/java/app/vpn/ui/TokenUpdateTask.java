/*
 * Replaces the stored access token with a new one only if the stored token still equals the
 * expected one. Both pending payment secrets are rewritten for the new token in the same batch.
 * The whole read, compare and write sequence runs while holding the secureStore monitor, so other
 * code that locks the same store cannot interleave with it.
 */
package app.vpn.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import su.welnenix.vpn.MainActivity;

public final class TokenUpdateTask implements ThrowingAction {

    public final MainActivity activity;
    public final String expectedToken;
    public final String newToken;

    public TokenUpdateTask(
            MainActivity activity,
            String expectedToken,
            String newToken
    ) {
        this.activity = activity;
        this.expectedToken = expectedToken;
        this.newToken = newToken;
    }

    @Override
    public final void run() throws AccessTokenMismatchException, ClientException {
        final MainActivity activity = this.activity;
        final String expected = expectedToken;
        final String replacement = newToken;

        synchronized (activity.secureStore) {
            String current = activity.secureStore.getSecret("access_token");
            // A null expected token matches only a missing stored token; any difference throws
            // AccessTokenMismatchException before anything is written.
            boolean same = expected == null ? current == null : expected.equals(current);

            if (!same) {
                throw new AccessTokenMismatchException();
            }

            // Each pending value passes through resolvePendingPayment with the old and new tokens
            // before it is stored.
            String pendingPayment = SavedStateController.resolvePendingPayment(activity.secureStore.getSecret("pending_payment"), expected, replacement);
            String pendingDevice = SavedStateController.resolvePendingPayment(activity.secureStore.getSecret("pending_device_payment"), expected, replacement);
            Map<String, String> values = new LinkedHashMap<>(3);
            values.put("access_token", replacement);
            values.put("pending_payment", pendingPayment);
            values.put("pending_device_payment", pendingDevice);
            // All three secrets are written in a single putAllSecrets call, in the insertion order
            // kept by the LinkedHashMap.
            activity.secureStore.putAllSecrets(values);
        }
    }
}
