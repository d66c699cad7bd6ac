/*
 * Holds the account's plan as immutable fields, and the list references are stored as given. Two
 * shorter constructors fill in defaults: the two-argument one builds an active "plus" plan with
 * ProviderKinds.cryptoProviders. The five-argument one sets no trial, an empty message, no
 * restriction and a DevicePlan built from fixed values.
 */
package app.vpn.ui;

import java.util.List;

/** Subscription state of the account. */
public final class SubscriptionPlan {
    public final boolean active;
    public final long expiresAt;
    public final boolean trial;
    public final String message;
    public final String tier;
    public final List servers;
    public final List paymentProviders;
    public final boolean restricted;
    public final DevicePlan devicePlan;

    public SubscriptionPlan(long expiresAt, List servers) {
        this(true, expiresAt, "plus", servers, ProviderKinds.cryptoProviders);
    }

    public SubscriptionPlan(boolean active, long expiresAt, String tier, List servers, List paymentProviders) {
        this(active, expiresAt, false, "", tier, servers, paymentProviders, false, new DevicePlan(5, 1, 0, 0L, true, "active", false));
    }

    public SubscriptionPlan(boolean active, long expiresAt, boolean trial, String message, String tier, List servers, List paymentProviders, boolean restricted, DevicePlan devicePlan) {
        this.active = active;
        this.expiresAt = expiresAt;
        this.trial = trial;
        this.message = message;
        this.tier = tier;
        this.servers = servers;
        this.paymentProviders = paymentProviders;
        this.restricted = restricted;
        this.devicePlan = devicePlan;
    }
}
