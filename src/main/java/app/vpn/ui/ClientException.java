/*
 * A checked exception that only carries a message and, optionally, a cause.
 */
package app.vpn.ui;

public final class ClientException extends Exception {

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
