/*
 * Builds a clickable card with a leading icon, a title, a chevron and a body that shows the
 * subtitle, and toggles the body between shown and hidden. The constructor assembles the view tree
 * in code and then calls setExpanded(false, false), so a new card starts collapsed with no
 * animation. setExpanded keeps the expanded flag, the chevron rotation, the body visibility, the
 * content description and the state description in step. Animation runs only when the caller asks
 * for it, the card is laid out inside a ViewGroup parent and animations are enabled. Detaching
 * cancels any pending chevron animation.
 */
package app.vpn.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import su.welnenix.vpn.NovaSurfaceCard;

public final class ExpandableCard extends NovaSurfaceCard {

    public final String title;
    public final String subtitle;
    public final TextView bodyView;
    public final ImageView chevronView;
    /**
     * Tracks the state last applied by setExpanded; it holds the default false until the
     * constructor's collapse call runs.
     */
    public boolean expanded;

    public ExpandableCard(Context context, @StringRes int titleRes, String subtitle, @DrawableRes int iconRes) {
        super(context, null);
        this.title = context.getString(titleRes);
        this.subtitle = subtitle;

        setRadius(dp(24));
        setCardElevation(0);
        setStateListAnimator(null);
        setCardBackgroundColor(context.getColor(2131034895));
        setRippleColor(ColorStateList.valueOf(context.getColor(2131034140)));
        setClickable(true);
        setFocusable(true);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);

        ImageView leadingIcon = new ImageView(context);
        leadingIcon.setImageResource(iconRes);
        // The child views are hidden from accessibility services, and the card speaks for them
        // through the content description set in setExpanded.
        leadingIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        iconParams.rightMargin = dp(14);
        header.addView(leadingIcon, iconParams);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(16);
        titleView.setTypeface(ResourcesCompat.getFont(context, 2131230724));
        titleView.setTextColor(context.getColor(2131034903));
        titleView.setIncludeFontPadding(false);
        titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A width of 0 with weight 1 lets the title take all header space left after the icon and
        // chevron, which pushes the chevron to the end.
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));

        chevronView = new ImageView(context);
        chevronView.setImageResource(2131165330);
        chevronView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        chevronParams.leftMargin = dp(10);
        header.addView(chevronView, chevronParams);
        card.addView(header);

        bodyView = new TextView(context);
        bodyView.setText(subtitle);
        bodyView.setTextSize(14);
        bodyView.setTypeface(ResourcesCompat.getFont(context, 2131230723));
        bodyView.setTextColor(context.getColor(2131034904));
        bodyView.setLineSpacing(dp(2), 1);
        bodyView.setIncludeFontPadding(false);
        bodyView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = dp(14);
        card.addView(bodyView, bodyParams);

        addView(card);
        // On this first call expanded is already false but bodyView is still VISIBLE, so the
        // early-return check fails: the body is hidden, the chevron is set to 0 degrees and both
        // descriptions are written.
        setExpanded(false, false);
        XrayProfiles.applyPressAnimation(this);
    }

    /**
     * Converts density-independent units to pixels with rounding; for example, 24 at density 2.75
     * gives 66.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void setExpanded(boolean expand, boolean animated) {
        // Returns early only when the flag and the body's actual visibility both already match the
        // request, so a body whose visibility was changed elsewhere is brought back in step.
        if (expanded == expand && bodyView.getVisibility() == (expand ? View.VISIBLE : View.GONE)) return;
        expanded = expand;

        // Falls back to an instant update when no animation is requested, the card has not been
        // laid out, the parent is not a ViewGroup that can host the transition, or animations are
        // off. Any running chevron animation is cancelled first so it cannot overwrite the
        // rotation set here.
        if (!animated || !isLaidOut() || !(getParent() instanceof ViewGroup) || !XrayProfiles.animationsEnabled(this)) {
            chevronView.animate().cancel();
            chevronView.setRotation(expand ? 180f : 0f);
        } else {
            // The transition must start on the parent before the visibility change below, so the
            // layout change caused by showing or hiding the body is animated over the same 180 ms
            // as the chevron.
            TransitionManager.beginDelayedTransition((ViewGroup) getParent(),
                    new AutoTransition().setDuration(180));
            chevronView.animate().rotation(expand ? 180f : 0f).setDuration(180).start();
        }
        bodyView.setVisibility(expand ? View.VISIBLE : View.GONE);

        // When collapsed only the title is spoken; when expanded the subtitle follows it, as in
        // "Title. Subtitle".
        setContentDescription(expand ? title + ". " + subtitle : title);
        String description = getContext().getString(expand ? 2131820813 : 2131820803);
        // Announces the expanded or collapsed state to accessibility services
        ViewCompat.setStateDescription(this, description);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops a chevron rotation that is still running so it does not continue after the card
        // leaves the window.
        chevronView.animate().cancel();
        super.onDetachedFromWindow();
    }
}
