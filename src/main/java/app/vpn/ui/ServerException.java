package app.vpn.ui;

/** A server-side failure that a retry cannot fix; the payment check treats it as fatal. */
public final class ServerException extends Exception {
}
