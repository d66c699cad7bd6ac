/*
 * Applies one admin refresh result to the views of MainActivity. It re-enables the refresh button,
 * may show a message, writes the metric numbers, rebuilds the pending payment cards with two
 * action buttons each, and rebuilds the profile list with its total. Each of the three data inputs
 * may be null, in which case its section is left as it was, and any null view field is skipped.
 * Because it touches views, it has to run on the main thread.
 */
package app.vpn.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.NovaSurfaceCard;

public final class ServerStatusUpdater implements Runnable {
    public final MainActivity activity;
    /**
     * When true, a fixed string resource is shown through showMessage after the button is
     * re-enabled.
     */
    public final boolean showToast;
    /**
     * Nullable; when null, the metric views keep their previous text.
     */
    public final Metrics stats;
    /**
     * A nullable list of AdminCardPayment. Null leaves the payments section untouched, while an
     * empty list clears the cards and shows the empty view.
     */
    public final List pendingItems;
    /**
     * A nullable page whose total and items feed the profile section.
     */
    public final ProfileListPage serverList;

    public ServerStatusUpdater(MainActivity activity, boolean showToast, Metrics stats,
                               List pendingItems, ProfileListPage serverList) {
        this.activity = activity;
        this.showToast = showToast;
        this.stats = stats;
        this.pendingItems = pendingItems;
        this.serverList = serverList;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        View view = activity.refreshButton;

        if (view != null) {
            // The button is re-enabled first and unconditionally, even when every data input is
            // null.
            view.setEnabled(true);
        }

        if (this.showToast) {
            activity.showMessage(activity.getString(2131820583));
        }

        Metrics stats = this.stats;

        if (stats != null) {
            TextView totalView = activity.activeDevicesView;
            if (totalView != null) {
                totalView.setText(String.valueOf(stats.activeDevices));
            }

            TextView latencyView = activity.latencyView;
            if (latencyView != null) {
                // The latency number is shown with a unit suffix, so 42 becomes 42 ms.
                latencyView.setText(stats.latencyMs + " ms");
            }

            TextView cpuView = activity.cpuView;
            if (cpuView != null) {
                // Locale.US keeps a dot as the decimal separator on every device; %.1f followed by
                // %% turns 45.6 into 45.6%.
                cpuView.setText(String.format(Locale.US, "%.1f%%", stats.cpuPercent));
            }

            TextView memoryView = activity.memoryView;
            if (memoryView != null) {
                memoryView.setText(String.format(Locale.US, "%.1f%%", stats.memoryPercent));
            }

            TextView diskView = activity.diskView;
            if (diskView != null) {
                diskView.setText(String.format(Locale.US, "%.1f%%", stats.diskPercent));
            }
        }

        List items = this.pendingItems;

        if (items != null) {
            ViewGroup container = activity.paymentsContainer;

            if (container != null) {
                // Old cards are removed before rebuilding so that repeated runs do not stack
                // duplicates. This happens only when the list is non-null and the container
                // exists.
                container.removeAllViews();
                ArrayList pending = new ArrayList();

                // Only entries whose status equals "pending" exactly (case-sensitive) get a card.
                // Every element must be an AdminCardPayment or the cast fails.
                for (AdminCardPayment entry : (List<AdminCardPayment>) items) {
                    if ("pending".equals(entry.status)) {
                        pending.add(entry);
                    }
                }

                // The empty view is shown when nothing is pending, including when every entry has
                // some other status; otherwise it is hidden.
                if (pending.isEmpty()) {
                    View emptyView = activity.paymentsEmptyView;

                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    View emptyView = activity.paymentsEmptyView;
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }

                    for (AdminCardPayment entry : (ArrayList<AdminCardPayment>) pending) {
                        NovaSurfaceCard card = new NovaSurfaceCard(activity, null);

                        card.setRadius(activity.dp(16));
                        card.setCardElevation(0.0f);
                        card.setStrokeWidth(activity.dp(1));
                        // The stroke and background use the same two color resources as the
                        // profile cards below.
                        card.setStrokeColor(activity.getColor(2131034875));
                        card.setCardBackgroundColor(activity.getColor(2131034895));

                        LinearLayout content = new LinearLayout(activity);
                        content.setOrientation(LinearLayout.VERTICAL);
                        content.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14));

                        TextView titleView = new TextView(activity);
                        titleView.setTypeface(activity.titleTypeface);
                        // Joins the title and price with a dash and a ruble sign, so Pro and 300
                        // give Pro — 300 ₽.
                        titleView.setText(entry.title + " — " + entry.price + " ₽");
                        titleView.setTextColor(activity.getColor(2131034903));
                        titleView.setTextSize(16.0f);

                        content.addView(titleView);

                        TextView userView = new TextView(activity);
                        userView.setTypeface(activity.typeface);
                        userView.setText(activity.getString(2131820860) + ": " + entry.username);
                        userView.setTextColor(activity.getColor(2131034904));
                        userView.setTextSize(13.0f);

                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height
                        // fitted to the text.
                        LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(-1, -2);
                        userParams.topMargin = activity.dp(6);

                        content.addView(userView, userParams);

                        TextView idView = new TextView(activity);
                        idView.setTypeface(activity.typeface);
                        // The third line shows the payment id and the creation time, formatted by
                        // the activity.
                        idView.setText("ID: " + entry.id + " • " + activity.formatDate(entry.createdAt));
                        idView.setTextColor(activity.getColor(2131034904));
                        idView.setTextSize(11.0f);

                        LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(-1, -2);
                        idParams.topMargin = activity.dp(4);
                        idParams.bottomMargin = activity.dp(12);

                        content.addView(idView, idParams);

                        LinearLayout actions = new LinearLayout(activity);
                        actions.setOrientation(LinearLayout.HORIZONTAL);

                        MaterialButton approveButton = new MaterialButton(activity, null);
                        approveButton.setTypeface(activity.mediumTypeface);
                        approveButton.setText(2131820585);
                        approveButton.setCornerRadius(activity.dp(12));
                        approveButton.setBackgroundTintList(ColorStateList.valueOf(activity.getColor(2131034137)));
                        approveButton.setTextColor(0xFFFFFFFF);

                        // Zero width with weight 1 on both buttons splits the row evenly; the
                        // right margin on the first button separates them.
                        LinearLayout.LayoutParams approveParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                        approveParams.rightMargin = activity.dp(8);

                        // Both buttons use the same listener type bound to this entry; the first
                        // passes 0 and the second passes 1.
                        approveButton.setOnClickListener(new PendingRequestActionListener(activity, entry, 0));
                        actions.addView(approveButton, approveParams);

                        MaterialButton rejectButton = new MaterialButton(activity, null);
                        rejectButton.setTypeface(activity.mediumTypeface);
                        rejectButton.setText(2131820595);
                        rejectButton.setCornerRadius(activity.dp(12));
                        rejectButton.setBackgroundTintList(ColorStateList.valueOf(activity.getColor(2131034894)));
                        rejectButton.setTextColor(activity.getColor(2131034903));

                        LinearLayout.LayoutParams rejectParams = new LinearLayout.LayoutParams(0, -2, 1.0f);

                        rejectButton.setOnClickListener(new PendingRequestActionListener(activity, entry, 1));
                        actions.addView(rejectButton, rejectParams);

                        content.addView(actions);
                        card.addView(content);

                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                        cardParams.bottomMargin = activity.dp(12);

                        card.setLayoutParams(cardParams);
                        activity.paymentsContainer.addView(card);
                    }
                }
            }
        }

        ProfileListPage serverList = this.serverList;

        if (serverList != null) {
            TextView totalView = activity.profileCountView;
            if (totalView != null) {
                // Shows the total from the page, which need not equal the number of cards built
                // from items below.
                totalView.setText(String.valueOf(serverList.total));
            }

            ViewGroup container = activity.profileContainer;
            if (container != null) {
                container.removeAllViews();

                // Every item must be an AdminUser or the cast fails. Unlike payments, every item
                // gets a card, with no status filter.
                for (AdminUser server : (List<AdminUser>) serverList.items) {
                    NovaSurfaceCard card = new NovaSurfaceCard(activity, null);

                    card.setRadius(activity.dp(14));
                    card.setCardElevation(0.0f);
                    card.setStrokeWidth(activity.dp(1));
                    card.setStrokeColor(activity.getColor(2131034875));
                    card.setCardBackgroundColor(activity.getColor(2131034895));

                    LinearLayout content = new LinearLayout(activity);
                    content.setOrientation(LinearLayout.VERTICAL);
                    content.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));

                    TextView titleView = new TextView(activity);
                    titleView.setTypeface(activity.mediumTypeface);
                    // An empty name falls back to the id. name must be non-null, since isEmpty is
                    // called on it.
                    titleView.setText(
                            server.name.isEmpty()
                                    ? server.id
                                    : server.name
                    );
                    titleView.setTextColor(activity.getColor(2131034903));
                    titleView.setTextSize(14.0f);

                    content.addView(titleView);

                    TextView metaView = new TextView(activity);
                    metaView.setTypeface(activity.typeface);

                    String meta = server.ip;

                    // observedAt is boxed. The time is appended only when present and positive,
                    // e.g. "203.0.113.7 • <time>"; otherwise the address stands alone.
                    if (server.observedAt != null && server.observedAt > 0L) {
                        meta += " • " + activity.formatDate(server.observedAt);
                    }

                    metaView.setText(meta);
                    metaView.setTextColor(activity.getColor(2131034904));
                    metaView.setTextSize(12.0f);

                    content.addView(metaView);
                    card.addView(content);

                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                    cardParams.bottomMargin = activity.dp(8);

                    // Profile cards use a smaller bottom margin than payment cards, and their
                    // layout params are passed when the card is added.
                    activity.profileContainer.addView(card, cardParams);
                }
            }
        }
    }
}
