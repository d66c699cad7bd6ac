/*
 * Appends one loaded page of user search results as cards to the list, then updates the count text
 * and the load-more button. It first clears the shared busy flag, then drops the page if the
 * dialog, profile or query is no longer the current search. The running total is written back
 * through countHolder so the next page's task starts counting from it.
 */
package app.vpn.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.NovaSurfaceCard;

public final class ServerListUpdater implements Runnable {
    public final MainActivity activity;
    public final AtomicBoolean busy;
    public final BottomSheetDialog profile;
    public final long profileId;
    public final String query;
    public final ProfileListPage page;
    public final LinearLayout container;
    public final int baseCount;
    public final int[] countHolder;
    public final TextView countView;
    public final MaterialButton moreButton;

    public ServerListUpdater(MainActivity activity, AtomicBoolean busy, BottomSheetDialog profile, long profileId,
            String query, ProfileListPage page, LinearLayout container, int baseCount, int[] countHolder,
            TextView countView, MaterialButton moreButton) {
        this.activity = activity;
        this.busy = busy;
        this.profile = profile;
        this.profileId = profileId;
        this.query = query;
        this.page = page;
        this.container = container;
        this.baseCount = baseCount;
        this.countHolder = countHolder;
        this.countView = countView;
        this.moreButton = moreButton;
    }

    @Override
    public final void run() {
        MainActivity a = this.activity;
        AtomicBoolean busy = this.busy;
        // Cleared before the currency check, so a stale page still releases the flag and another
        // load can start.
        busy.set(false);
        // A newer query may have replaced this one while the page was loading
        if (!a.isQueryCurrent(profile, profileId, query)) {
            return;
        }
        // Each card stacks the user's name, id, status line, address line and, when known, an
        // observed date, with fixed text sizes and with colors from resources.
        for (AdminUser u : (List<AdminUser>) page.items) {
            NovaSurfaceCard item = new NovaSurfaceCard(a, null);
            item.setCardBackgroundColor(a.getColor(2131034895));
            item.setRadius(a.dp(18));
            item.setCardElevation(0.0f);
            item.setStateListAnimator(null);
            LinearLayout body = new LinearLayout(a);
            body.setOrientation(1);
            body.setPadding(a.dp(17), a.dp(14), a.dp(17), a.dp(14));
            TextView name = new TextView(a);
            name.setText(u.name);
            name.setTextColor(a.getColor(2131034903));
            name.setTextSize(16f);
            name.setTypeface(a.titleTypeface);
            body.addView(name);
            TextView email = new TextView(a);
            email.setTypeface(a.typeface);
            email.setText(u.id);
            email.setTextColor(a.getColor(2131034902));
            email.setTextSize(12f);
            body.addView(email);
            TextView status = new TextView(a);
            status.setTypeface(a.typeface);
            // Active users show a formatted until date in their status, and inactive ones a fixed
            // string with no date.
            status.setText(u.active ? a.getString(2131820602, a.formatDate(u.until)) : a.getString(2131820603));
            status.setTextColor(a.getColor(2131034904));
            status.setTextSize(13f);
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
            statusParams.topMargin = a.dp(5);
            body.addView(status, statusParams);
            TextView trafficLabel = new TextView(a);
            trafficLabel.setTypeface(a.typeface);
            // A null address gets its own string rather than being formatted.
            trafficLabel.setText(u.ip == null ? a.getString(2131820600)
                    : a.getString(2131820599, u.ip));
            trafficLabel.setTextColor(a.getColor(2131034904));
            trafficLabel.setTextSize(14f);
            trafficLabel.setTextIsSelectable(false);
            LinearLayout.LayoutParams trafficParams = new LinearLayout.LayoutParams(-1, -2);
            trafficParams.topMargin = a.dp(5);
            body.addView(trafficLabel, trafficParams);

            // observedAt is boxed, and null means no date row is added at all.
            if (u.observedAt != null) {
                TextView date = new TextView(a);
                date.setTypeface(a.typeface);
                date.setText(a.getString(2131820601, a.formatDate(u.observedAt.longValue())));
                date.setTextColor(a.getColor(2131034902));
                date.setTextSize(12f);
                LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-1, -2);
                dateParams.topMargin = a.dp(3);
                body.addView(date, dateParams);
            }

            item.addView(body);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
            itemParams.topMargin = a.dp(8);
            container.addView(item, itemParams);
        }

        // Example: with 40 already shown, 20 in this page and a total of 100, loaded is 60 and the
        // button stays visible.
        int loaded = baseCount + page.items.size();
        countHolder[0] = loaded;
        // A total of 0 gets its own text instead of a formatted count.
        if (page.total == 0)
            countView.setText(2131820605);
        else
            countView.setText(a.getString(2131820604, page.total));

        // No further pages are offered once 10000 items are shown
        boolean hasMore = loaded < page.total
                && loaded <= 10000
                && !page.items.isEmpty();
        // A page that comes back empty while items remain (say total 100, loaded 60, no items)
        // replaces the count text, and the button is hidden because hasMore also needs a non-empty
        // page.
        if (loaded < page.total && page.items.isEmpty()) {
            countView.setText(2131820611);
        }
        // The button is re-labelled and enabled every time, then shown only when hasMore holds;
        // with loaded at exactly 10000 and more in total, it is still shown.
        moreButton.setText(2131820608);
        moreButton.setEnabled(true);
        moreButton.setVisibility(hasMore ? android.view.View.VISIBLE : android.view.View.GONE);
    }
}
