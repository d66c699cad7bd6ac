/*
 * Mutable pair of an int index and a long stamp.
 */
package app.vpn.ui;

public final class IdStamp {

	public int index;
	public long stamp;

	public IdStamp(int index, long stamp) {
		this.index = index;
		this.stamp = stamp;
	}

	public IdStamp() {}

}
