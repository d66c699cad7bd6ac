package app.vpn.ui;

/**
 * Work run while a ValueGuard holds its lock; it may throw AccessTokenMismatchException, or
 * ClientException from the secure store.
 */
@FunctionalInterface
public interface ThrowingAction {
	void run() throws AccessTokenMismatchException, ClientException;
}
