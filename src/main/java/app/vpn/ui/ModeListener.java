package app.vpn.ui;

/**
 * Told about the orb's mode by ConnectionOrbView.setMode; BrandGradientModeListener is the one kind
 * there is.
 */
public interface ModeListener {
}
