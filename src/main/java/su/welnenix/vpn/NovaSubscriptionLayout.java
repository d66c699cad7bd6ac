/*
 * Lays out two children: a text label, and a second view pinned to the right edge. onMeasure
 * checks whether the label has room beside the second view. If fewer than 90 dp would remain, the
 * layout is stacked, with the label at full width and the second view below it. onMeasure computes
 * stacked, gap and contentHeight and onLayout reads them, so onLayout relies on a measure pass
 * having run first. Only the first two children are placed, and the first must be a TextView.
 */
package su.welnenix.vpn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class NovaSubscriptionLayout extends ViewGroup {
    public int gap;
    public boolean stacked;
    public int contentHeight;
    public boolean compact;

    public NovaSubscriptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCompact(boolean compact) {
        // Read at the next measure: compact caps the label at 2 lines instead of 3.
        this.compact = compact;
    }

    @Override
    public final LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(-2, -2);
    }

    @Override
    public final LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int secondLeft, int bottom) {
        View first = getChildAt(0);
        View second = getChildAt(1);
        // Side by side, each child is centred vertically in contentHeight: 60 px of content with a
        // 40 px label puts the label 10 px below the top padding. When stacked, the label starts
        // at the top padding.
        int childTop = getPaddingTop() + (!stacked ? (contentHeight - first.getMeasuredHeight()) / 2 : 0);
        first.layout(getPaddingLeft(), childTop, getPaddingLeft() + first.getMeasuredWidth(), childTop + first.getMeasuredHeight());
        childTop = getPaddingTop() + (!stacked ? (contentHeight - second.getMeasuredHeight()) / 2 : first.getMeasuredHeight() + gap);
        // The second child is always right-aligned against the right padding.
        secondLeft = getWidth() - getPaddingRight() - second.getMeasuredWidth();
        second.layout(secondLeft, childTop, secondLeft + second.getMeasuredWidth(), childTop + second.getMeasuredHeight());
    }

    @Override
    public final void onMeasure(int spec, int width) {
        float density = getResources().getDisplayMetrics().density;
        width = MeasureSpec.getSize(spec);
        int extent = Math.round(6.0F * density);
        // Vertical padding is set to 6 dp on every measure, replacing any value from XML.
        // Horizontal padding is kept.
        this.setPadding(getPaddingLeft(), extent, getPaddingRight(), extent);
        int available = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        TextView label = (TextView) this.getChildAt(0);
        View action = this.getChildAt(1);
        // The second child gets its natural height and is measured against this view's own width
        // spec.
        this.measureChild(action, spec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        gap = Math.round(8.0F * density);
        // Room left for the label beside the second child. At density 2, 400 px available minus a
        // 150 px child and a 16 px gap leaves 234 px, which is above the 180 px threshold, so the
        // two sit side by side. A 250 px child leaves 134 px, and the layout stacks.
        extent = Math.max(0, available - action.getMeasuredWidth() - gap);
        // Put the second child below the text when too little room is left beside it.
        stacked = extent < Math.round(90.0F * density);
        int maxLines = compact ? 2 : 3;
        label.setMaxLines(maxLines);
        if (!stacked) {
            spec = extent;
        } else {
            spec = available;
        }

        label.measure(MeasureSpec.makeMeasureSpec(spec, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (stacked) {
            extent = label.getMeasuredHeight();
            spec = gap;
            available = action.getMeasuredHeight();
            spec += extent + available;
        } else {
            spec = Math.max(label.getMeasuredHeight(), action.getMeasuredHeight());
        }

        contentHeight = spec;
        // The width is the spec size, whatever the spec mode.
        this.setMeasuredDimension(width, this.getPaddingTop() + contentHeight + this.getPaddingBottom());
    }
}
