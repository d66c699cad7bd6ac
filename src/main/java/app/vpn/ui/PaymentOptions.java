package app.vpn.ui;

import java.util.List;

/** The payment providers of a session, and whether the server listed them or they are defaults. */
public final class PaymentOptions {
    public final List<String> providers;
    public final boolean listed;

    public PaymentOptions(List<String> providers, boolean listed) {
        this.providers = providers;
        this.listed = listed;
    }
}
