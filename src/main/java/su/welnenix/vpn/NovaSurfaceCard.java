/*
 * A flat Material card with fixed dark fill and outline colors, no elevation and no state list
 * animator; when the card is checkable, checking it switches the outline color, and the checked
 * state also adds a foreground tint.
 */
package su.welnenix.vpn;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.google.android.material.card.MaterialCardView;

public class NovaSurfaceCard extends MaterialCardView {
    public NovaSurfaceCard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setCardBackgroundColor(0xFF0F1B1D);
        this.setCardElevation(0.0F);
        this.setMaxCardElevation(0.0F);
        this.setStrokeColor(0xFF1D3133);
        // The outline is about 1 dp, rounded, and never thinner than 1 px even on low-density
        // screens.
        this.setStrokeWidth(Math.max(1, Math.round(this.getResources().getDisplayMetrics().density)));
        // The foreground tint applies in the checked state and is fully transparent otherwise. The
        // empty state set matches every remaining state.
        this.setCardForegroundColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{0x144FF0B9, 0x00000000}));
        this.setStateListAnimator(null);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The stroke color follows the checked state only when the card is checkable.
        if (this.isCheckable()) {
            this.setStrokeColor(checked ? 0x8C4FF0B9 : 0xFF1D3133);
        }

    }
}
