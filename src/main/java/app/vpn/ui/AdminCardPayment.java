package app.vpn.ui;

/**
 * A card payment waiting for an admin's decision; every field is set once here and never changes.
 * price is in roubles, createdAt in epoch seconds.
 */
public final class AdminCardPayment {

	public final String  id;
	public final String  title;
	public final int     price;
	public final String  username;
	public final String  status;
	public final long    createdAt;

	public AdminCardPayment(String id, String title, int price, String username, String status, long createdAt) {
		this.id        = id;
		this.title     = title;
		this.price     = price;
		this.username  = username;
		this.status    = status;
		this.createdAt = createdAt;
	}

}
