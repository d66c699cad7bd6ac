/*
 * Runs one of three tasks, chosen by the constructor, and packs each task's arguments into shared
 * generic fields that run() casts back for that mode. Mode 0 redeems an invite key with the access
 * token and syncs the views only if the session generation still matches. It then posts either a
 * success task or an error task to the main handler. Mode 1 handles a failed payment step: after
 * releasing the in-flight gate and confirming the request is still current, it signs out on an
 * auth failure, clears the pending payment on a non-retryable error, or schedules a retry. Mode 2
 * fills the device dialog from a fetched catalog.
 */
package app.vpn.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.NovaSurfaceCard;

public final class PaymentDeviceRunnable implements Runnable {

    /**
     * Set to 0, 1 or 2 by the constructor; any value other than 0 or 1 takes the device-list
     * branch.
     */
    public final int mode;

    public final MainActivity activity;
    /**
     * The remaining fields change meaning across modes. For example, deviceId is read as a
     * generation in modes 0 and 1 but as a sequence in mode 2, so always check the casts in run()
     * before changing a constructor.
     */
    public final long deviceId;
    public final Object payload;
    public final long timestamp;
    public final Object error;
    public final String serverKey;
    public final Object inputView;
    public final Object buttonView;
    public final Object layoutView;

    public PaymentDeviceRunnable(
            MainActivity activity,
            String serverKey,
            long deviceId,
            BottomSheetDialog dialog,
            BottomSheetDialog loading,
            long timestamp,
            TextInputEditText input,
            MaterialButton button,
            TextInputLayout layout
    ) {
        this.mode = 0;
        this.activity = activity;
        this.serverKey = serverKey;
        this.deviceId = deviceId;
        this.payload = dialog;
        this.error = loading;
        this.timestamp = timestamp;
        this.inputView = input;
        this.buttonView = button;
        this.layoutView = layout;
    }

    public PaymentDeviceRunnable(
            MainActivity activity,
            long generation,
            long sequence,
            String serverKey,
            String accessToken,
            Exception error,
            CounterGate inFlight,
            String manualPayment,
            Runnable retryPayment
    ) {
        this.mode = 1;
        this.activity = activity;
        this.deviceId = generation;
        this.timestamp = sequence;
        this.serverKey = serverKey;
        this.payload = accessToken;
        this.error = error;
        this.inputView = inFlight;
        this.buttonView = manualPayment;
        this.layoutView = retryPayment;
    }

    public PaymentDeviceRunnable(
            MainActivity activity,
            BottomSheetDialog dialog,
            long sequence,
            long generation,
            String token,
            ServerCatalog catalog,
            TextView details,
            MaterialButton approve,
            LinearLayout list
    ) {
        this.mode = 2;
        this.activity = activity;
        this.payload = dialog;
        this.deviceId = sequence;
        this.timestamp = generation;
        this.serverKey = token;
        this.error = catalog;
        this.inputView = details;
        this.buttonView = approve;
        this.layoutView = list;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;

        switch (mode) {
            case 0: {
                // In this mode deviceId is read as the session generation and timestamp as the
                // dialog sequence; both are passed on to the posted tasks so those tasks can check
                // whether the dialog is still current.
                final long generation = deviceId;
                final BottomSheetDialog dialog = (BottomSheetDialog) payload;
                final BottomSheetDialog loading = (BottomSheetDialog) error;
                final long sequence = timestamp;
                final String key = serverKey;
                Handler handler = activity.mainHandler;
                // Declared outside the try so the error task receives whatever token was obtained
                // before the failure; it stays null if requireAccessToken throws.
                String token = null;

                try {
                    token = activity.requireAccessToken();
                    activity.api.redeemInvite(token, key);

                    // ViewSyncTask runs only if the guard still holds the generation captured when
                    // this task was built; a false result means the session changed in the
                    // meantime.
                    boolean current = activity.sessionGuard.runIfMatches(generation, new ViewSyncTask(activity, token));
                    if (!current) {
                        // Throwing sends a stale session into the catch below, so the error task
                        // receives an AccessTokenMismatchException and the success task never
                        // runs.
                        throw new AccessTokenMismatchException();
                    }

                    // The success UI work is posted to the main handler rather than done here.
                    handler.post(new UiActionTask(activity, dialog, loading, sequence, generation, token));
                } catch (Exception e) {
                    String requestToken = token;
                    TextInputEditText input = (TextInputEditText) inputView;
                    MaterialButton button = (MaterialButton) buttonView;
                    TextInputLayout layout = (TextInputLayout) layoutView;

                    // Every failure, including the mismatch thrown above, is posted together with
                    // its original exception, and the posted task decides how to show it.
                    handler.post(new ErrorDisplayTask(activity, dialog, sequence, generation, requestToken, loading, input, button, layout, e));
                }
                break;
            }

            case 1: {
                final long generation = deviceId;
                final long sequence = timestamp;
                final String key = serverKey;
                final String token = (String) payload;
                final Exception e = (Exception) error;
                final CounterGate gate = (CounterGate) inputView;
                final String pendingKey = (String) buttonView;
                final Runnable retry = (Runnable) layoutView;
                // A false result from tryRelease for this generation ends the task with no UI
                // change.
                if (!gate.tryRelease(generation)) {
                    return;
                }

                // A session mismatch is dropped silently. The two checks after it drop results
                // whose sequence no longer matches the session guard, and results whose key is no
                // longer the current token; a null key skips the token check.
                if (e instanceof AccessTokenMismatchException) return;
                if (!activity.sessionGuard.matches(sequence)) return;
                if (key != null && !activity.isCurrentToken(key)) return;

                // Errors that a retry cannot fix; anything else is retried after a delay
                boolean fatal = e instanceof IllegalArgumentException
                        || e instanceof ServerException
                        || e instanceof ClientException
                        || (e instanceof ApiException && ((ApiException) e).code >= 400 && ((ApiException) e).code < 500
                        && ((ApiException) e).code != 408 && ((ApiException) e).code != 429);
                // Three specific API messages also count as fatal whatever their status code. For
                // example, a 404 is fatal and 408, 429 and 503 are retried, but a 503 whose
                // message is invoice_not_found becomes fatal here.
                if (e instanceof ApiException && (
                        "response_invalid".equals(((ApiException) e).message)
                                || "payment_response_invalid".equals(((ApiException) e).message)
                                || "invoice_not_found".equals(((ApiException) e).message)
                )) {
                    fatal = true;
                }

                // The gate is already released at this point, so while the activity is not
                // resumed, or is finishing or destroyed, the result is dropped entirely and no
                // retry is scheduled.
                if (!activity.resumed || activity.isFinishing() || activity.isDestroyed()) return;

                // An auth failure takes precedence over both the fatal branch and the retry branch
                // and ends the session.
                if (e instanceof ApiException && XrayProfiles.isAuthFailure((ApiException) e)) {
                    activity.showMessage("");
                    activity.signOut();
                } else if (fatal) {
                    // When there is no token and the error is a ClientException, only the secret
                    // stored under pendingKey is removed. Otherwise the pending payment is cleared
                    // using the token, which can still be null for other error types.
                    if (token == null && e instanceof ClientException) {
                        activity.secureStore.removeSecret(pendingKey);
                    } else {
                        activity.clearPendingPayment(pendingKey, token);
                    }
                    activity.showMessage(activity.getString(2131820868));
                    activity.refreshUi();
                } else {
                    // Non-fatal errors repost the retry runnable after 5 seconds, and the UI
                    // refreshes at once in both branches.
                    activity.mainHandler.postDelayed(retry, 5_000L);
                    activity.refreshUi();
                }
                break;
            }

            default: {
                final BottomSheetDialog loading = (BottomSheetDialog) payload;
                // Here deviceId holds the sequence and timestamp holds the generation, the reverse
                // of mode 1, and isDialogCurrent receives them in that order.
                final long sequence = deviceId;
                final long generation = timestamp;
                final String token = serverKey;
                final ServerCatalog catalog = (ServerCatalog) error;
                final TextView details = (TextView) inputView;
                final MaterialButton approve = (MaterialButton) buttonView;
                final LinearLayout devices = (LinearLayout) layoutView;

                // All of this work is skipped if the loading dialog no longer matches this
                // sequence, generation and token, so a late catalog cannot overwrite a newer
                // dialog.
                if (activity.isDialogCurrent(loading, sequence, generation, token)) {
                    // catalog.second carries the device plan and catalog.first carries the device
                    // list.
                    DevicePlan plan = (DevicePlan) catalog.second;
                    // A new SubscriptionPlan is built from the current plan's fields with only the
                    // device plan replaced, then stored and applied. When there is no current
                    // plan, this step is skipped.
                    if (activity.subscriptionPlan != null) {
                        activity.applyPlan(activity.subscriptionPlan = new SubscriptionPlan(
                                activity.subscriptionPlan.active, activity.subscriptionPlan.expiresAt,
                                activity.subscriptionPlan.trial, activity.subscriptionPlan.message,
                                activity.subscriptionPlan.tier, activity.subscriptionPlan.servers,
                                activity.subscriptionPlan.paymentProviders, activity.subscriptionPlan.restricted, plan));
                    }
                    details.setText(activity.getString(2131820669, plan.used, plan.limit));
                    if (approve != null) {
                        // Approve is enabled only with an active plan and a free slot; for
                        // example, 3 used of a limit of 3 disables it and 2 of 3 enables it. A
                        // null approve button skips this step.
                        approve.setEnabled(activity.subscriptionPlan != null && activity.subscriptionPlan.active && plan.used < plan.limit);
                    }
                    // The old rows are cleared so that each load rebuilds the list instead of
                    // appending to it.
                    devices.removeAllViews();

                    for (DeviceEntry device : (List<DeviceEntry>) catalog.first) {
                        NovaSurfaceCard card = new NovaSurfaceCard(activity, null);
                        card.setCardBackgroundColor(activity.getColor(2131034895));
                        card.setRadius(activity.dp(18));
                        card.setCardElevation(0f);
                        card.setStateListAnimator(null);
                        LinearLayout row = new LinearLayout(activity);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setPadding(activity.dp(17), activity.dp(12), activity.dp(8), activity.dp(12));
                        LinearLayout text = new LinearLayout(activity);
                        text.setOrientation(LinearLayout.VERTICAL);
                        TextView name = new TextView(activity);
                        name.setText(device.name);
                        name.setTextColor(activity.getColor(2131034903));
                        name.setTextSize(16f);
                        name.setTypeface(activity.titleTypeface);
                        text.addView(name);
                        TextView meta = new TextView(activity);
                        meta.setTypeface(activity.typeface);
                        String status;
                        // The status text is chosen in this order: the current device, then a
                        // revoked device, then an inactive slot, then the last-seen date, and
                        // finally a fallback when no date is known.
                        if (device.current) {
                            status = activity.getString(2131820642);
                        } else if ("device_revoked".equals(device.state)) {
                            status = activity.getString(2131820665);
                        } else if ("device_slot_inactive".equals(device.state)) {
                            status = activity.getString(2131820667);
                        } else if (device.lastSeenAt != null) {
                            status = activity.getString(2131820643, activity.formatDate(device.lastSeenAt));
                        } else {
                            status = activity.getString(2131820641);
                        }
                        meta.setText(status);
                        meta.setTextColor(activity.getColor(2131034904));
                        meta.setTextSize(13f);
                        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        metaParams.topMargin = activity.dp(3);
                        text.addView(meta, metaParams);
                        // A width of 0 with weight 1 lets the text column fill the row, leaving
                        // the 48 dp revoke button at the end.
                        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                        // The current device and the owner's device get no revoke button.
                        if (!device.current && !device.owner) {
                            MaterialButton revoke = new MaterialButton(activity, null);
                            revoke.setContentDescription(activity.getString(2131820661));
                            revoke.setIconResource(2131165335);
                            revoke.setIconSize(activity.dp(21));
                            revoke.setIconPadding(0);
                            revoke.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                            revoke.setInsetTop(0);
                            revoke.setInsetBottom(0);
                            revoke.setMinWidth(0);
                            revoke.setPadding(0, 0, 0, 0);
                            revoke.setIconTint(ColorStateList.valueOf(activity.getColor(2131034904)));
                            revoke.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                            revoke.setRippleColor(ColorStateList.valueOf(activity.getColor(2131034140)));
                            revoke.setStateListAnimator(null);
                            // Each revoke button gets its own listener, bound to the device shown
                            // in its row.
                            revoke.setOnClickListener(new ActivationCodeClickListener(activity, loading, details, devices, approve, device));
                            row.addView(revoke, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
                        }

                        card.addView(row);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        // Every card, including the first, gets an 8 dp top margin that separates
                        // it from what sits above.
                        params.topMargin = activity.dp(8);
                        devices.addView(card, params);
                    }
                }
                break;
            }
        }
    }
}
