package app.vpn.ui;

/** One subscription offer: its plan code (month, quarter or year) and its price in roubles. */
public final class PlanEntry {
    public final String id;
    public final String amountRub;

    public PlanEntry(String id, String amountRub) {
        this.id = id;
        this.amountRub = amountRub;
    }
}
