package app.vpn.ui;

public final class ValueGuard {

	/** The held token, or {@code 0} when unheld. */
	public long    token;
	public long    generation;
	/** While set, nothing matches and {@link #getToken} returns {@code 0}. */
	public boolean closed;

	/**
	 * If {@code candidate} is the current non-zero token and the guard is not closed, runs
	 * {@code action} while holding the lock and returns {@code true}; else {@code false}.
	 */
	public synchronized boolean runIfMatches(long candidate, ThrowingAction action) throws AccessTokenMismatchException, ClientException {
		// A zero candidate never matches, even when the token is also 0, so an unheld guard runs
		// nothing.
		if (closed || candidate == 0 || candidate != token) {
			return false;
		}
		// An exception from the action propagates, and no result is returned.
		action.run();
		return true;
	}

	/** Whether {@code candidate} is the current non-zero token and the guard is not closed. */
	public synchronized boolean matches(long candidate) {
		return !closed && candidate != 0L && candidate == token;
	}

	/** The current token, or {@code 0} once closed. */
	public synchronized long getToken() {
		return closed ? 0L : token;
	}

}
