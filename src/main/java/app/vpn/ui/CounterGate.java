package app.vpn.ui;

/**
 * A single-holder gate with an incrementing token. In mode 1 a busy gate makes {@link #acquire}
 * return {@code 0} and {@link #tryRelease} needs a held, non-zero matching token; in other modes a
 * busy gate returns {@code -1} and any matching token releases it.
 */
public final class CounterGate {

	public long token;
	public boolean held;
	public final int mode;

	public CounterGate(int mode) {
		this.mode = mode;
	}

	public synchronized long acquire() {
		switch (mode) {
			case 1:
				if (held) {
					return 0L;
				}
				held = true;
				// Tokens count up from 1, so 0 and -1 are free to signal a busy gate.
				return ++token;
			default:
				if (held) {
					return -1L;
				}
				held = true;
				return ++token;
		}
	}

	public synchronized boolean isCurrent(long value) {
		return held && token == value;
	}

	public synchronized boolean tryRelease(long value) {
		switch (mode) {
			case 1:
				if (value == 0L || !isCurrent(value)) return false;
        held = false;
        return true;
			default:
				// The held flag isn't checked here, so releasing a free gate with the current
				// token still succeeds.
				if (value != token) {
					return false;
				}
				held = false;
				return true;
		}
	}

	public synchronized void release() {
		switch (mode) {
			case 1:
				// Bumping the token invalidates every outstanding ticket; a later isCurrent or
				// tryRelease with one fails.
				token++;
				held = false;
				return;
			default:
				token++;
				held = false;
		}
	}

}
