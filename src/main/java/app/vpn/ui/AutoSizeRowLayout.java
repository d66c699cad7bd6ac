/*
 * Lays out the visible navigation items side by side across the full available width. onMeasure
 * does all the sizing. It picks icon, gap and padding sizes from the count of visible items and
 * finds one shared label size that fits the row. It then writes iconSize and iconPadding into each
 * NavItemView and measures the item with an exact slot width. onLayout only places the children
 * left to right, using those measured widths.
 */
package app.vpn.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.navigation.NavigationBarItemView;

import su.welnenix.vpn.R;

/**
 * The menu view of NovaSlidingNavigationView: one row of NavItemViews, each as wide as its icon
 * and label, with labels shrunk together when the row is too narrow.
 */
public final class AutoSizeRowLayout extends BottomNavigationMenuView {

        /**
         * Scratch paint reused by onMeasure for every label measurement; each use sets a typeface
         * or copies a label's paint, then sets the size.
         */
        public final Paint measurePaint;

        public AutoSizeRowLayout(Context context) {
            super(context);
            measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        /**
         * Called by the superclass for each menu item: every child of this row is a NavItemView.
         */
        @Override
        public final NavigationBarItemView createNavigationBarItemView(Context context) {
            // Returning NavItemView here is what lets onMeasure cast each child and use its label
            // accessors and size fields.
            return new NavItemView(context);
        }

        @Override
        public final void onLayout(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom
        ) {
            // Children are placed from x = 0 of this view, ignoring the left and top arguments,
            // and each gets the row's full measured height; GONE children take no width, matching
            // onMeasure, which gives them no slot.
            int cursor = 0;
            for (int index = 0; index < getChildCount(); ++index) {
                View child = getChildAt(index);
                if (child.getVisibility() != View.GONE) {
                    child.layout(
                        cursor,
                        0,
                        cursor + child.getMeasuredWidth(),
                        getMeasuredHeight()
                    );
                    cursor += child.getMeasuredWidth();
                }
            }
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int totalHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // The base label size is 11sp converted through the display metrics, so it follows the
            // font scale; the size computed below never exceeds it.
            float labelSizePx =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    11.0f,
                    getResources().getDisplayMetrics()
                );

            int iconGap;
            int visibleItems = 0;
            float textWidth = 0;
            // The first pass counts visible items and sums their title widths at the base size,
            // using only each title's typeface, to estimate how far the labels must shrink.
            for (int i = 0; i < getChildCount(); i++) {
                NavItemView item = (NavItemView) getChildAt(i);
                if (item.getVisibility() != GONE) {
                    ++visibleItems;
                    measurePaint.setTypeface(
                        item.titleView().getTypeface()
                    );
                    measurePaint.setTextSize(labelSizePx);
                    textWidth += measurePaint.measureText(
                        item.titleView().getText().toString()
                    );
                }
            }
            int iconSize;
            // With more than three visible items the compact set of 16dp icons, 4dp gaps and 8dp
            // padding is used, otherwise 18dp, 6dp and 16dp, each rounded to whole pixels.
            iconSize =
                Math.round((visibleItems > 3 ? 16f : 18f)
                        * getResources().getDisplayMetrics().density);
            iconGap = Math.round((visibleItems > 3 ? 4f : 6f)
                        * getResources().getDisplayMetrics().density);
            int padding;
            padding =
                Math.round((visibleItems > 3 ? 8f : 16f)
                        * getResources().getDisplayMetrics().density);
            // Four items at density 2 take 32 + 8 + 16 = 56px each, so fixed = 224 and a 1080px
            // row leaves 856px for text.
            int fixed = visibleItems * (iconSize + iconGap + padding);
            int availableForText = Math.max(0, availableWidth - fixed);

            // The guess is capped at 1 so labels never grow, and Math.max(1f, …) avoids dividing
            // by zero when all titles are empty. With 856px of room, 1000px of text and a 22px
            // base, it gives 0.856 × 22 ≈ 18.8px.
            float labelSize =
                Math.min(
                    1f,
                    availableForText / Math.max(1f, textWidth)
                ) * labelSizePx;

            int contentWidth = 0;
            // Up to four passes re-measure both labels of each item with its own paint, stopping
            // once the row fits. Each miss shrinks the size by the overflow ratio, by at least
            // 0.1px and never below 0. From 18.8px with 900px of labels, the next size is
            // min(18.7, 18.8 × 856 / 900 ≈ 17.9) = 17.9px.
            for (int attempt = 0; attempt < 4; ++attempt) {
                contentWidth = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    NavItemView item = (NavItemView) getChildAt(i);
                    if (item.getVisibility() != GONE) {
                        measurePaint.set(item.titleView().getPaint());
                        measurePaint.setTextSize(labelSize);
                        float titleWidth =
                            measurePaint.measureText(
                                item.titleView().getText().toString()
                            );
                        measurePaint.set(item.subtitleView().getPaint());
                        measurePaint.setTextSize(labelSize);
                        float subtitleWidth =
                            measurePaint.measureText(
                                item.subtitleView().getText().toString()
                            );
                        contentWidth += (int) Math.ceil(
                            Math.max(titleWidth, subtitleWidth)
                        );
                    }
                }
                if (contentWidth + fixed <= availableWidth) {
                    break;
                }
                labelSize =
                    Math.max(
                        0f,
                        Math.min(
                            labelSize - 0.1f,
                            labelSize
                                    * Math.max(0, availableWidth - fixed)
                                    / Math.max(1, contentWidth)
                        )
                    );
            }
            // Leftover width is split evenly across the visible items and is 0 when the labels
            // overflow.
            float extra = visibleItems == 0 ? 0 : (float) Math.max(0, availableForText - contentWidth) / visibleItems;

            float cursor = 0;
            for (int i = 0; i < getChildCount(); i++) {
                NavItemView item = (NavItemView) getChildAt(i);
                if (item.getVisibility() == GONE) {
                    continue;
                }
                // These fields must be set before item.measure, because NavItemView's measure and
                // layout read them.
                item.iconSize = iconSize;
                item.iconPadding = iconGap;
                View icon = item.findViewById(R.id.navigation_bar_item_icon_view);
                if (icon.getLayoutParams().width != iconSize) {
                    item.setIconSize(iconSize);
                }
                TextView title = item.titleView();
                TextView subtitle = item.subtitleView();
                // Text is resized only when it differs by more than 0.1px, the shrink step, so
                // tiny float differences do not resize labels on every pass.
                if (
                    Math.abs(title.getTextSize() - labelSize) > 0.1f
                ) {
                    title.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        labelSize
                    );
                }
                if (
                    Math.abs(
                        subtitle.getTextSize() - labelSize
                    ) > 0.1f
                ) {
                    subtitle.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        labelSize
                    );
                }

                // Slot edges are accumulated as floats and rounded, so neighbours share edges with
                // no gaps; maxTextWidth already measures at the new label size.
                int left = Math.round(cursor);
                cursor +=
                    iconSize + iconGap + padding + item.maxTextWidth()
                        + extra;
                // The last visible item's right edge is pinned to availableWidth, so rounding
                // leftovers go to it and the row ends exactly at full width.
                visibleItems--;
                int right =
                    visibleItems == 0 ? availableWidth : Math.round(cursor);
                item.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        Math.max(0, right - left),
                        View.MeasureSpec.EXACTLY
                    ),
                    View.MeasureSpec.makeMeasureSpec(
                        totalHeight,
                        View.MeasureSpec.EXACTLY
                    )
                );
            }
            setMeasuredDimension(availableWidth, totalHeight);
        }
    }
