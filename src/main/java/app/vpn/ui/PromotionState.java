package app.vpn.ui;

/**
 * One published session state: the plan (null while none is known), whether it is provisional
 * until the server confirms it, whether it came from the cache, and its publish generation.
 */
public final class PromotionState {
    public final SubscriptionPlan plan;
    public final boolean provisional;
    public final boolean cached;
    public final long generation;

    public PromotionState(SubscriptionPlan plan, boolean provisional, boolean cached, long generation) {
        this.plan = plan;
        this.provisional = provisional;
        this.cached = cached;
        this.generation = generation;
    }
}
