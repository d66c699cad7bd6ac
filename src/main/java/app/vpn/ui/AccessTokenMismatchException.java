package app.vpn.ui;

/**
 * The stored access token is no longer the one a task started with, so its result belongs to an
 * old session and is dropped.
 */
public final class AccessTokenMismatchException extends Exception {
}
