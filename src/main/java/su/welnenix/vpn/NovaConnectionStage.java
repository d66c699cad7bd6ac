/*
 * Finds the map, status text, flag and orb among the inflated children by their class and links
 * the orb's mode to the status text's gradient. contentHeight measures every shown child except
 * the map at its natural size, so an outer layout can work out the height left for the map. dpToPx
 * scales density-independent pixels by the screen density.
 */
package su.welnenix.vpn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.vpn.listener.BrandGradientModeListener;

/**
 * The stage of the connection screen: a centred column of the children the layout gives it, in
 * the layout's order: the world map, the status text, the server's flag and the connect orb. The map
 * takes the height the others leave (layout_height 0 and layout_weight 1). The children are told
 * apart by type.
 */
public final class NovaConnectionStage extends LinearLayout {
    /**
     * Filled in by onFinishInflate from the children; if two children share a type, the later one
     * is kept.
     */
    public ConnectionOrbView orb;
    public NovaStatusTextView statusText;
    public NovaWorldMapView worldMap;
    public CountryFlagView flag;

    public NovaConnectionStage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // Child order does not matter here, because each child is matched by its class and not by
        // its index.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ConnectionOrbView) {
                orb = (ConnectionOrbView) child;
            } else if (child instanceof NovaStatusTextView) {
                statusText = (NovaStatusTextView) child;
            } else if (child instanceof NovaWorldMapView) {
                worldMap = (NovaWorldMapView) child;
            } else if (child instanceof CountryFlagView) {
                flag = (CountryFlagView) child;
            }
        }
        // The status text takes the brand gradient while the orb is ON.
        orb.setModeListener(new BrandGradientModeListener(statusText));
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which rounds to 28 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The height of every shown child but the map, with margins and padding. NovaConnectionLayout
     * asks for it before it measures the stage, so the children are measured here at their natural
     * size.
     */
    public final int contentHeight() {
        // An UNSPECIFIED spec lets each child report the height it wants, rather than one squeezed
        // by the stage's current size.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The map is left out because its height is whatever remains; GONE children take no
            // space, but INVISIBLE ones still count.
            if (child == worldMap || child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, unspecified, 0, unspecified, 0);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            height += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
        }
        return height;
    }
}
