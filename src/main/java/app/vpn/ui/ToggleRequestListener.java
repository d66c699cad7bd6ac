package app.vpn.ui;

/** Hears that the exclusion lists changed and the running tunnel should apply them. */
public interface ToggleRequestListener {
    void onToggleRequested();
}
