package app.vpn.ui;

/**
 * One server of the catalog. address is the server's diagnostics base URL, empty when it has none.
 */
public final class Server {
    public final String id;
    public final String name;
    public final String location;
    public final String countryCode;
    public final String address;

    public Server(String id, String name, String location, String countryCode, String address) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.countryCode = countryCode;
        this.address = address;
    }
}
