/*
 * Checked exception that carries a numeric code next to its message, with an optional cause, and
 * keeps both in public fields so callers can branch on the code.
 */
package app.vpn.ui;

public final class ApiException extends Exception {
    public final int code;
    public final String message;

    public ApiException(String message, int code) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public ApiException(int code, String message, Exception cause) {
        super(message, cause);
        this.code = code;
        this.message = message;
    }
}
