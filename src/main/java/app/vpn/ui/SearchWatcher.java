package app.vpn.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import su.welnenix.vpn.MainActivity;

/** Refills the server list of the server sheet with the rows that match the search text. */
public final class SearchWatcher implements TextWatcher {
    public final MainActivity activity;
    public final LinearLayout list;
    public final ServerCatalog catalog;
    public final BottomSheetDialog sheet;

    public SearchWatcher(MainActivity activity, LinearLayout list, ServerCatalog catalog, BottomSheetDialog sheet) {
        this.activity = activity;
        this.list = list;
        this.catalog = catalog;
        this.sheet = sheet;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        activity.fillServerList(list, catalog, sheet, s.toString());
    }
}
