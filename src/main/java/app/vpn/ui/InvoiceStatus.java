package app.vpn.ui;

/**
 * An invoice as the server reports it: its payment id, status ("active", "paid" or "expired"),
 * the subscription end it grants (expiresAt, epoch seconds) and its product code.
 */
public final class InvoiceStatus {
    public final String id;
    public final String status;
    public final long expiresAt;
    public final String productId;

    public InvoiceStatus(String id, String status, long expiresAt, String productId) {
        this.id = id;
        this.status = status;
        this.expiresAt = expiresAt;
        this.productId = productId;
    }
}
