/*
 * Serves three callbacks, each valid only for the types it casts target and payload to. postResult
 * expects a TunnelController and AttemptToken, updateOrbLight a MainActivity and
 * WindowInsetsControllerCompat, and run a MainActivity and access token string. Calling a method
 * on an instance built for another role throws ClassCastException.
 */
package app.vpn.ui;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.LinkedHashMap;

import su.welnenix.vpn.MainActivity;

/** Rappels groupés : résultat d'une tentative, teinte des barres système selon le fond, purge des paiements en attente. */
public final class ViewSyncTask
    implements ResultListener, ThrowingAction {

    public final Object target;
    public final Object payload;

    public ViewSyncTask(Object target, Object payload) {
        this.target = target;
        this.payload = payload;
    }

    /**
     * The outcome is posted to the controller's main handler together with its attempt token, not
     * acted on here.
     */
    public void postResult(boolean success) {
        TunnelController controller = (TunnelController) target;
        controller.mainHandler.post(
            new DeferredCheckTask(
                (AttemptToken) payload,
                success
            )
        );
    }

    public void updateOrbLight() {
        MainActivity ui = (MainActivity) target;
        ui.connectionOrb.setLightProgress(0.0f);
        // Colours are sampled at the top-centre and bottom-centre of the atmosphere view;
        // luminance above 0.179 selects light bars, meaning dark system icons.
        boolean top =
            ColorUtils.calculateLuminance(
                ui.atmosphere.colorAt(
                    ui.atmosphere.getWidth() * 0.5f,
                    0.0f
                )
            ) > 0.179;
        boolean bottom =
            ColorUtils.calculateLuminance(
                ui.atmosphere.colorAt(
                    ui.atmosphere.getWidth() * 0.5f,
                    ui.atmosphere.getHeight()
                )
            ) > 0.179;
        WindowInsetsControllerCompat insetsController = (WindowInsetsControllerCompat) payload;
        // The cached flags skip insets-controller calls when nothing changed.
        if (ui.lightStatusBars != top) {
            ui.lightStatusBars = top;
            insetsController.setAppearanceLightStatusBars(top);
        }
        if (ui.lightNavigationBars != bottom) {
            ui.lightNavigationBars = bottom;
            insetsController.setAppearanceLightNavigationBars(bottom);
        }
    }

    @Override
    public void run() throws AccessTokenMismatchException, ClientException {
        MainActivity ui = (MainActivity) target;
        String tok = ui.secureStore.getSecret("access_token");
        // If the stored token differs from the one captured, nothing is cleared and the exception
        // reports the mismatch.
        if (!((String) payload).equals(tok)) {
            throw new AccessTokenMismatchException();
        }
        LinkedHashMap<String, String> session = new LinkedHashMap<>(2);
        session.put("pending_payment", null);
        session.put("pending_device_payment", null);
        ui.secureStore.putAllSecrets(session);
    }
}
