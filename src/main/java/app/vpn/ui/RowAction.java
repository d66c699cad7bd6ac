package app.vpn.ui;

import android.view.View;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import su.welnenix.vpn.MainActivity;

/**
 * Click action of one row, chosen by kind: 0 expands a mode card and collapses the others (owner
 * the card, payload all cards of the sheet), 1 copies a pairing code (owner the activity, payload
 * the invite), 3 removes an excluded domain (owner the controller, payload the domain), 4 runs the
 * wrapped listener (owner).
 */
public final class RowAction implements View.OnClickListener {
    public final Object owner;
    public final int kind;
    public final Object payload;

    public RowAction(Object owner, int kind, Object payload) {
        this.owner = owner;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ExpandableCard card = (ExpandableCard) owner;
                boolean expand = !card.expanded;
                for (ExpandableCard other : (List<ExpandableCard>) payload) {
                    other.setExpanded(other == card && expand, true);
                }
                return;
            }
            case 1:
                new ClickActionListener((MainActivity) owner, (String) ((BitTree) payload).child, 0).onClick(v);
                return;
            case 3: {
                ExclusionListController controller = (ExclusionListController) owner;
                DeviceInfo config = controller.repository.snapshot();
                TreeSet<String> domains = new TreeSet<>(config.excludedDomains);
                domains.remove((String) payload);
                // Both lists go into one commit, as in addEntry; a failed commit keeps the row.
                if (!controller.repository.store.prefs.edit()
                        .putStringSet("excluded_applications", new LinkedHashSet<>(config.excludedApps))
                        .putStringSet("excluded_domains", new LinkedHashSet<>(domains)).commit()) {
                    controller.inputField.setError(controller.activity.getString(2131820929));
                    return;
                }
                controller.refreshList();
                controller.changeCallback.onToggleRequested();
                return;
            }
            default:
                ((View.OnClickListener) owner).onClick(v);
        }
    }
}
