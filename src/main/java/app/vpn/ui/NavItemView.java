/*
 * Lays out a Material bottom-navigation item as one horizontal group of icon, gap and labels,
 * centred in the width its parent gives it. The parent sets iconSize and iconPadding before
 * measuring. onMeasure sizes the icon container as an iconSize square and the label group to the
 * widest label. onLayout then centres the group horizontally and each part vertically.
 */
package app.vpn.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;

import su.welnenix.vpn.R;

/**
 * A bottom-navigation item laid out in a row: icon, gap, then the labels. The ids are Material's
 * own, from the item layout that BottomNavigationItemView inflates.
 */
public final class NavItemView extends BottomNavigationItemView {
        /**
         * Icon edge and icon-to-label gap in pixels; both stay 0 until the parent sets them.
         */
        public int iconSize;
        public int iconPadding;

        public NavItemView(Context context) {
            super(context);
        }

        public final int maxTextWidth() {
            float titleWidth =
                titleView().getPaint().measureText(
                    titleView().getText().toString()
                );
            float subtitleWidth =
                subtitleView().getPaint().measureText(
                    subtitleView().getText().toString()
                );
            // Rounded up, so labels measuring 57.2px get a 58px box.
            return (int) Math.ceil(Math.max(titleWidth, subtitleWidth));
        }

        public final TextView titleView() {
            return (TextView) findViewById(R.id.navigation_bar_item_small_label_view);
        }

        public final TextView subtitleView() {
            return (TextView) findViewById(R.id.navigation_bar_item_large_label_view);
        }

        @Override
        public final void onLayout(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom
        ) {
            View icon = findViewById(R.id.navigation_bar_item_icon_container);
            View text = findViewById(R.id.navigation_bar_item_labels_group);
            // An item 270px wide with a 32px icon, 8px gap and 100px labels starts at (270 − 32 −
            // 8 − 100) / 2 = 65, with the labels at 105.
            int startX =
                (getWidth() - icon.getMeasuredWidth() - iconPadding - text.getMeasuredWidth()) / 2;
            int iconTop = (getHeight() - icon.getMeasuredHeight()) / 2;
            icon.layout(
                startX,
                iconTop,
                startX + icon.getMeasuredWidth(),
                iconTop + icon.getMeasuredHeight()
            );
            int textLeft = startX + icon.getMeasuredWidth() + iconPadding;
            int textTop = (getHeight() - text.getMeasuredHeight()) / 2;
            text.layout(
                textLeft,
                textTop,
                textLeft + text.getMeasuredWidth(),
                textTop + text.getMeasuredHeight()
            );
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int totalHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            View icon = findViewById(R.id.navigation_bar_item_icon_container);
            View text = findViewById(R.id.navigation_bar_item_labels_group);
            // The label group's padding is cleared when it has bottom padding, so its height is
            // only the labels; once it is zero, setPadding is not called again.
            if (text.getPaddingBottom() != 0) {
                text.setPadding(
                    0,
                    0,
                    0,
                    0
                );
            }
            icon.measure(
                View.MeasureSpec.makeMeasureSpec(
                    iconSize,
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    iconSize,
                    View.MeasureSpec.EXACTLY
                )
            );
            // Labels get exactly maxTextWidth and at most the item height less 14dp, floored at 0;
            // at 112px tall and density 2 that is 84px.
            text.measure(
                View.MeasureSpec.makeMeasureSpec(
                    maxTextWidth(),
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    Math.max(
                        0,
                        totalHeight - Math.round(
                            14.0f
                                * getResources().getDisplayMetrics().density
                        )
                    ),
                    View.MeasureSpec.AT_MOST
                )
            );
            // Width is taken from the spec as given, which AutoSizeRowLayout passes as EXACTLY.
            setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                totalHeight
            );
        }
    }
