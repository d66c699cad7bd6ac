/*
 * Incrementing counter; matches accepts zero, or the current value.
 */
package app.vpn.ui;

public final class SequenceCounter {

	public long current;

	public boolean matches(long value) {
		return value == 0 || value == current;
	}

	public long next() {
		return ++current;
	}

}
