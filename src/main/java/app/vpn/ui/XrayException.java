package app.vpn.ui;

/**
 * Keeps the numeric code and the message as fields. The second constructor also keeps the cause.
 */
public final class XrayException extends Exception {
    public final int code;
    public final String message;

    public XrayException(String message, int code) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public XrayException(int code, String message, Exception cause) {
        super(message, cause);
        this.code = code;
        this.message = message;
    }
}
