/*
 * Holds a shared one-element route list that covers every IPv4 address, for use as the full-tunnel
 * allowed range.
 */
package app.vpn.ui;

import java.util.Collections;
import java.util.List;

public abstract class DefaultRoutes {
    public static final List IPV4_ALL_ROUTES = Collections.singletonList("0.0.0.0/0");
}
