package app.vpn.ui;

/** A rejected access token cannot be renewed because no recovery code is stored. */
public final class MissingRecoveryCodeException extends Exception {
}
