package app.vpn.ui;

/**
 * An immutable server record; every field is set once here and never changes.
 */
public final class ServerEntry {

	public final String  name;
	public final String  address;
	public final int     port;
	public final String  username;
	public final String  secret;
	public final long    lastUsed;

	public ServerEntry(String name, String address, int port, String username, String secret, long lastUsed) {
		this.name     = name;
		this.address  = address;
		this.port     = port;
		this.username = username;
		this.secret   = secret;
		this.lastUsed = lastUsed;
	}

}
