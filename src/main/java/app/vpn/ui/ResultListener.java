package app.vpn.ui;

/**
 * The listener NovaAtmosphereView refreshes on every change of its colours: a ViewSyncTask, whose
 * updateOrbLight() sets light or dark system bars from the backdrop.
 */
public interface ResultListener {
}
