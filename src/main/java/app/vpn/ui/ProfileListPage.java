package app.vpn.ui;

import java.util.List;

/** One page of the admin users list and the total number of users. */
public final class ProfileListPage {
    public final List items;
    public final int total;

    public ProfileListPage(List items, int total) {
        this.items = items;
        this.total = total;
    }
}
