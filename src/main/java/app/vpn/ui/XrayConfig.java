package app.vpn.ui;

/**
 * The three links of an Xray profile: first the VLESS WebSocket link, second the VLESS Reality
 * link, third the Trojan link. kind is 2 for this set of links.
 */
public final class XrayConfig {
    public final String first;
    public final String second;
    public final String third;
    public final int kind;

    public XrayConfig(String first, String second, String third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }
}
