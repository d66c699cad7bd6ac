/*
 * Places the connection screen's children in one of two modes, chosen by horizontal. onMeasure
 * computes contentWidth, itemGap and stageHeight and may latch compactMode; it also toggles the
 * technical status and separator visibility and the subscription layout's compact flag, then
 * measures every child. onLayout only reads those fields and the children's measured heights, so
 * it depends on the measure pass before it. The stage is measured last because its height is
 * whatever the other views leave.
 */
package su.welnenix.vpn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the connection screen. Horizontal: the stage with the action bar
 * below it on the left, the error card and subscription panel stacked on the
 * right. Otherwise: one centered column, at most 480dp wide, with the stage
 * on top taking the height the other views leave.
 */
public final class NovaConnectionLayout extends ViewGroup {

    /**
     * Top-to-bottom order below the stage in the single column. action_bar is measured and placed
     * even when GONE; the others are skipped.
     */
    public static final int[] SINGLE_COLUMN_IDS = {
            R.id.error_card,
            R.id.subscription_panel,
            R.id.action_bar
    };
    /**
     * Size and font scale of the last measure. A change to any of them clears compactMode so the
     * full panel is tried again.
     */
    public int lastWidth = -1;
    public int lastHeight = -1;
    public float lastFontScale = 0f;

    public int contentWidth;
    public int itemGap;
    public int stageHeight;
    /**
     * Set once the stage ran short at the current size and font scale, and kept until one of those
     * changes.
     */
    public boolean compactMode;
    public boolean horizontal;

    public NovaConnectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rounds to the nearest pixel, so for example 10dp at density 2.625 gives 26px.
     */
    public final int dpToPx(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public final LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    public final LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public final void onLayout(
            boolean changed, int l, int t, int r, int b) {
        if (horizontal) {
            int l0 = getPaddingLeft();
            int t0 = getPaddingTop();
            // The right column takes two thirds minus 8dp, and the left column gets the rest
            // minus a 16dp gutter. Example: 1800px at density 2 gives widths 1184 and 584, with
            // the right column starting at 616.
            int rightWidth = contentWidth * 2 / 3 - dpToPx(8);
            int leftWidth = contentWidth - rightWidth - dpToPx(16);
            View s = findViewById(R.id.connection_stage);
            s.layout(
                    l0, t0,
                    l0 + leftWidth, t0 + stageHeight
            );
            View footer = findViewById(R.id.action_bar);
            if (footer.getVisibility() != GONE) {
                footer.layout(
                        l0,
                        t0 + stageHeight + itemGap,
                        l0 + leftWidth,
                        t0 + stageHeight
                                + itemGap
                                + footer.getMeasuredHeight()
                );
            }
            // The right column starts after the left column plus the 16dp gutter.
            int rightOffset = leftWidth + dpToPx(16);
            View errorCard = findViewById(
                    R.id.error_card
            );
            View subscription = findViewById(
                    R.id.subscription_panel
            );
            errorCard.layout(
                    l0 + rightOffset,
                    t0,
                    l0 + rightOffset + rightWidth,
                    t0 + errorCard.getMeasuredHeight()
            );
            // A GONE card is not measured: its last height would leave a gap.
            int errorHeight = errorCard.getVisibility() == GONE ? 0 : errorCard.getMeasuredHeight();
            subscription.layout(
                    l0 + rightOffset,
                    t0
                            + errorHeight
                            + itemGap,
                    l0 + rightOffset + rightWidth,
                    t0
                            + errorHeight
                            + itemGap
                            + subscription.getMeasuredHeight()
            );
            return;
        }
        // Centers the column horizontally. Example: width 1080 with contentWidth 960 gives x = 60.
        int w = getWidth();
        int x = (w - contentWidth) / 2;
        int y = getPaddingTop();

        View s = findViewById(R.id.connection_stage);
        s.layout(
                x, y,
                x + contentWidth, y + stageHeight
        );
        y += stageHeight + itemGap;
        // Each placed view is followed by itemGap, including the last one.
        for (int id : SINGLE_COLUMN_IDS) {
            View v = findViewById(id);
            if (v.getVisibility() == GONE
                    && id != R.id.action_bar) {
                continue;
            }
            v.layout(
                    x, y,
                    x + contentWidth,
                    y + v.getMeasuredHeight()
            );
            y += v.getMeasuredHeight() + itemGap;
        }
    }

    @Override
    public final void onMeasure(
            int widthMeasureSpec, int heightMeasureSpec) {
        // The layout always reports the full spec size in both modes, whatever its children need.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float fontScale = getResources()
                .getConfiguration()
                .fontScale;
        if (lastWidth != width || lastHeight != height || lastFontScale != fontScale) {
            lastWidth = width;
            lastHeight = height;
            lastFontScale = fontScale;
            compactMode = false;
        }
        // Capped at 480dp and by the padded width. The horizontal branch below replaces this with
        // the full padded width.
        contentWidth = Math.min(
                dpToPx(480),
                width - getPaddingLeft() - getPaddingRight()
        );
        itemGap = dpToPx(10);

        if (horizontal) {
            contentWidth = Math.max(0, width
                    - getPaddingLeft()
                    - getPaddingRight());
            itemGap = dpToPx(4);
            ViewGroup statusCardLayout = (ViewGroup) findViewById(
                    R.id.error_card
            );
            // The first child of error_card gets 6dp top and bottom padding, keeping its left and
            // right padding.
            View errorIcon = (
                    (ViewGroup) statusCardLayout.getChildAt(0)
            );
            errorIcon.setPadding(
                    errorIcon.getPaddingLeft(),
                    dpToPx(6),
                    errorIcon.getPaddingRight(),
                    dpToPx(6)
            );
            // Horizontal mode hides these two views; the single-column path sets them back to
            // VISIBLE.
            findViewById(
                    R.id.orb_technical_status
            ).setVisibility(GONE);
            findViewById(
                    R.id.coral_separator
            ).setVisibility(GONE);
            NovaSubscriptionLayout subscriptionLayout = (
                    NovaSubscriptionLayout
            ) findViewById(
                    R.id.subscription_url
            );
            subscriptionLayout.setCompact(true);

            // Same column split as onLayout; the two formulas must stay identical.
            int rightWidth = contentWidth * 2 / 3 - dpToPx(8);
            int leftWidth = contentWidth - rightWidth - dpToPx(16);
            for (int id : SINGLE_COLUMN_IDS) {
                View v = findViewById(id);
                if (v.getVisibility() == GONE
                        && id != R.id.action_bar) {
                    continue;
                }
                // action_bar gets the left column and a fixed 48dp height; the other views get the
                // right column and an unbounded height.
                int columnWidth = id == R.id.action_bar
                        ? leftWidth
                        : rightWidth;
                v.measure(
                        MeasureSpec.makeMeasureSpec(
                                columnWidth,
                                MeasureSpec.EXACTLY),
                        id == R.id.action_bar
                                ? MeasureSpec.makeMeasureSpec(
                                dpToPx(48),
                                MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(
                                0, MeasureSpec.UNSPECIFIED)
                );
            }
            int footerPlacement = findViewById(
                    R.id.action_bar
            ).getMeasuredHeight() + itemGap;
            // The stage takes the full height minus the action bar and one gap, floored at 0.
            stageHeight = Math.max(0, height
                    - getPaddingTop()
                    - getPaddingBottom()
                    - footerPlacement
            );
            findViewById(
                    R.id.connection_stage
            ).measure(
                    MeasureSpec.makeMeasureSpec(
                            leftWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            stageHeight, MeasureSpec.EXACTLY)
            );
            setMeasuredDimension(width, height);
            return;
        }

        findViewById(
                R.id.orb_technical_status
        ).setVisibility(VISIBLE);
        findViewById(
                R.id.coral_separator
        ).setVisibility(VISIBLE);
        NovaSubscriptionLayout subscriptionLayout = (
                NovaSubscriptionLayout
        ) findViewById(
                R.id.subscription_url
        );
        // The subscription layout is compact below 350dp of height or once compactMode has
        // latched.
        subscriptionLayout.setCompact(
                height < dpToPx(350) || compactMode
        );

        int content = 0;
        for (int id : SINGLE_COLUMN_IDS) {
            View v = findViewById(id);
            if (v.getVisibility() == GONE
                    && id != R.id.action_bar) {
                continue;
            }
            v.measure(
                    MeasureSpec.makeMeasureSpec(
                            contentWidth,
                            MeasureSpec.EXACTLY),
                    id == R.id.action_bar
                            ? MeasureSpec.makeMeasureSpec(
                            dpToPx(48), MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(
                            0, MeasureSpec.UNSPECIFIED)
            );
            // Example at density 2: heights 200 and 300 plus the 96px action bar, each with a 20px
            // gap, sum to 656.
            content += v.getMeasuredHeight() + itemGap;
        }
        // Continuing the example: a 1600px height with no padding leaves 944 for the stage,
        // floored at 0.
        stageHeight = Math.max(0, height
                - getPaddingTop()
                - getPaddingBottom()
                - content);
        NovaConnectionStage stage = (NovaConnectionStage) findViewById(
                R.id.connection_stage
        );
        // The stage needs 54dp plus its own contentHeight().
        int minHeight = stage.dpToPx(54)
                + stage.contentHeight();
        // Too little room for the stage: switch the subscription panel to
        // compact once and give the freed height to the stage.
        if (stageHeight < minHeight && !compactMode) {
            compactMode = true;
            View text = findViewById(
                    R.id.subscription_panel
            );
            // Re-measures the panel in compact form and adds the height it saved to the stage.
            // Example: 300 down to 180 gives the stage 120 more.
            int old = text.getMeasuredHeight();
            NovaSubscriptionLayout urlLayout = (
                    NovaSubscriptionLayout
            ) findViewById(
                    R.id.subscription_url
            );
            urlLayout.setCompact(true);
            text.measure(
                    MeasureSpec.makeMeasureSpec(
                            contentWidth,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            0, MeasureSpec.UNSPECIFIED)
            );
            stageHeight = Math.max(
                    0,
                    stageHeight + old
                            - text.getMeasuredHeight()
            );
        }
        // Measured last, at exactly the width and height left by the other views.
        stage.measure(
                MeasureSpec.makeMeasureSpec(
                        contentWidth,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        stageHeight, MeasureSpec.EXACTLY)
        );
        setMeasuredDimension(width, height);
    }

    /**
     * Takes effect at the next measure pass; this setter does not request one.
     */
    public void setHorizontal(boolean value) {
        horizontal = value;
    }
}
