/*
 * Recolors a view tree to a fixed dark palette, picking text, hint and icon colors that read well
 * against the color behind each view. That color is sampled from the atmosphere view at the view's
 * center or taken from the nearest card or boxed input above it. refreshAll runs on every global
 * layout and whenever the atmosphere reports a foreground change. It themes the whole tree from
 * the root, gathering text and image views that sit outside cards, then re-tints every view that
 * went through tintBackground. Button and text roles are decided from their colors on first sight
 * and cached in weak maps. Setters are guarded by comparisons so repeated passes leave views that
 * already have the right colors untouched.
 */
package app.vpn.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.VectorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.WeakHashMap;

import su.welnenix.vpn.NovaAtmosphereView;
import su.welnenix.vpn.NovaMenuButton;
import su.welnenix.vpn.R;

public final class ThemeTinter {
    public final View root;
    public final NovaAtmosphereView atmosphere;
    /**
     * Views that went through tintBackground; refreshAll tints them again after each root pass,
     * and weak keys let discarded views drop out.
     */
    public final WeakHashMap<View, Integer> tintedViews = new WeakHashMap();
    /**
     * Blend factor for label and hint colors: reset to 0 on each applyTheme call and set to 1 only
     * for views outside cards over a bright base.
     */
    public float darkBackground = 0.0f;
    /**
     * True only during refreshAll's root pass, so the list below is rebuilt from scratch on each
     * refresh and never filled by tintBackground.
     */
    public boolean collectingTexts = false;
    public final java.util.ArrayList<View> collectedTextViews = new java.util.ArrayList<>();
    /**
     * Last active and inactive navigation colors; a new tint list is built only when one of them
     * changes, and both start at 0.
     */
    public int cachedCheckedTint = 0;
    public int cachedTextTint = 0;
    /**
     * Role per text view, taken from its color the first time it is seen; later passes see tinted
     * colors, so the first answer is kept.
     */
    public final WeakHashMap<TextView, Integer> textColorModes = new WeakHashMap<>();
    public final WeakHashMap<MaterialButton, Integer> buttonColorModes = new WeakHashMap<>();

    public ThemeTinter(View root, NovaAtmosphereView atmosphere) {
        this.root = root;
        this.atmosphere = atmosphere;
        ((BottomNavigationView) root.findViewById(R.id.bottom_navigation)).setItemActiveIndicatorEnabled(false);
        atmosphere.setForegroundListener(() -> {
            refreshAll();
        });
        // Runs on every layout pass of the root tree, which is why applyTheme compares before each
        // setter.
        root.getViewTreeObserver().addOnGlobalLayoutListener(this::refreshAll);
    }

    /** Inactive is the same color at alpha 112 of 255, about 44% opacity. */
    public static ColorStateList buildColorStateList(int whenActiveColor) {
        int inactive = ColorUtils.setAlphaComponent(whenActiveColor, 112);
        return buildColorStateList(whenActiveColor, inactive);
    }

    /**
     * ColorStateList uses the first matching row, so the negated-state row must come before the
     * empty catch-all row.
     */
    public static ColorStateList buildColorStateList(int whenActiveColor, int inactive) {
        // Colors line up with the state rows by index: inactive goes with the first row and
        // whenActiveColor with the catch-all.
        return new ColorStateList(new int[][]{new int[]{-16842910}, new int[0]}, new int[]{inactive, whenActiveColor});
    }

    public final void tintBackground(View view) {
        // Key stored per tinted view; the background is recolored only when it changes.
        int pos = Math.round(0.0F);
        // Because pos is always 0, the gradient fill is set only the first time a view is
        // recorded, while applyTheme below runs on every call.
        if (this.tintedViews.get(view) == null || this.tintedViews.get(view).intValue() != pos) {
            this.tintedViews.put(view, Integer.valueOf(pos));
            if (view.getBackground() instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground().mutate();
                gradientDrawable.setColor(-16050921);
            }
        }
        // Themes the subtree as a background pass, which uses a fixed base color instead of
        // sampling the atmosphere.
        applyTheme(view, true, false);
    }

    public final void applyTheme(View view, boolean isBackground, boolean isSelected) {
        // Views whose visibility is 8 (View.GONE) are skipped together with their whole subtree.
        if (view.getVisibility() == 8) {
            return;
        }
        // Resetting here does not disturb the caller, because the recursion into children happens
        // only at the end, after the parent's colors are set.
        this.darkBackground = 0.0f;
        boolean isNav = view instanceof BottomNavigationView;
        int baseColor;
        if (isNav) {
            baseColor = -15584720;
        } else {
            if (isBackground) {
                baseColor = -16050921;
            } else {
                NovaAtmosphereView atmosphere = this.atmosphere;
                int[] location = atmosphere.tmpLocation;
                view.getLocationInWindow(location);
                int[] offset = atmosphere.tmpOffset;
                atmosphere.getLocationInWindow(offset);
                float x = (float) (location[0] - offset[0]);
                float y = (float) (location[1] - offset[1]);
                // Samples at the view's center in the atmosphere's own coordinates; a 200 by 40
                // view at window (100, 300) over an atmosphere at (0, 50) samples the point (200,
                // 270).
                baseColor = atmosphere.colorAt(view.getWidth() * 0.5f + x, view.getHeight() * 0.5f + y);
            }
            // Only the nearest match counts: a boxed input (during a background pass) or a
            // non-root card blends its fill over the base, and the walk then stops.
            for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
                if (isBackground && (p instanceof TextInputLayout)) {
                    TextInputLayout layout = (TextInputLayout) p;
                    if (layout.getBoxBackgroundMode() != 0) {
                        baseColor = ColorUtils.compositeColors(layout.getBoxBackgroundColor(), baseColor);
                        break;
                    }
                }
                if ((p instanceof MaterialCardView) && ((View) p).getId() != R.id.root_layout) {
                    baseColor = ColorUtils.compositeColors(((MaterialCardView) p).getCardBackgroundColor().getDefaultColor(), baseColor);
                    break;
                }
            }
        }
        // True when the view sits directly on the atmosphere, outside any card.
        boolean outsideCards = false;
        if (!isBackground && !isNav && !(view instanceof MaterialCardView)) {
            outsideCards = true;
            for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
                if ((p instanceof MaterialCardView) && ((View) p).getId() != R.id.root_layout) {
                    outsideCards = false;
                    break;
                }
            }
        }
        // Against a base brighter than luminance 0.179, the blend factor is switched to 1 for
        // views outside cards.
        if (outsideCards && ColorUtils.calculateLuminance(baseColor) > 0.179d) {
            this.darkBackground = 1.0f;
        }
        if (this.collectingTexts && outsideCards && ((view instanceof TextView) || (view instanceof ImageView))) {
            this.collectedTextViews.add(view);
        }
        // Label and hint colors each blend two palette colors by the blend factor and are then
        // adjusted against the base by pickReadableColor.
        int labelColor = XrayProfiles.pickReadableColor(XrayProfiles.blendColor(-918791, -16510449, this.darkBackground), baseColor);
        int hintColor = XrayProfiles.pickReadableColor(XrayProfiles.blendColor(-7033685, -14005692, this.darkBackground), baseColor);
        if (isBackground && (view instanceof TextInputLayout)) {
            TextInputLayout layout2 = (TextInputLayout) view;
            if (layout2.getBoxBackgroundMode() != 0) {
                // Boxed inputs get a fixed box fill and the computed hint color only in the
                // background pass, and only when the values differ.
                if (layout2.getBoxBackgroundColor() != -15787235) {
                    layout2.setBoxBackgroundColor(-15787235);
                }
                if (layout2.getDefaultHintTextColor() == null || layout2.getDefaultHintTextColor().getDefaultColor() != hintColor) {
                    layout2.setDefaultHintTextColor(ColorStateList.valueOf(hintColor));
                }
            }
        }
        if (isNav) {
            NavigationBarView nav = (BottomNavigationView) view;
            int active = XrayProfiles.pickReadableColor(-11538247, baseColor);
            if (active != this.cachedCheckedTint || hintColor != this.cachedTextTint) {
                // Icons and labels share one list: the first row takes the readable accent and the
                // catch-all takes the hint color.
                ColorStateList tint = new ColorStateList(new int[][]{new int[]{16842912}, new int[0]}, new int[]{active, hintColor});
                nav.setItemIconTintList(tint);
                nav.setItemTextColor(tint);
                this.cachedCheckedTint = active;
                this.cachedTextTint = hintColor;
            }
            // Returning here means the navigation bar's children are never themed one by one; the
            // item tint lists cover them.
            return;
        }
        if ((view instanceof MaterialCardView) && view.getId() != R.id.root_layout) {
            MaterialCardView card = (MaterialCardView) view;
            // The card's own checked state replaces the incoming flag and is what its children
            // receive.
            isSelected = card.isCheckable() && card.isChecked();
            int fill = isSelected ? -15584720 : -15787235;
            if (card.getCardBackgroundColor().getDefaultColor() != fill) {
                card.setCardBackgroundColor(fill);
            }
            int stroke = isSelected ? -1940918087 : -14864077;
            if (card.getStrokeColorStateList() == null || card.getStrokeColorStateList().getDefaultColor() != stroke) {
                card.setStrokeColor(stroke);
            }
            if (card.getRippleColor() == null || card.getRippleColor().getDefaultColor() != 693104825) {
                card.setRippleColor(ColorStateList.valueOf(693104825));
            }
        }
        if (view instanceof MaterialButton) {
            MaterialButton button = (MaterialButton) view;
            Integer mode = this.buttonColorModes.get(button);
            // A button's role is fixed on its first visit, so a background tint set later by this
            // class never changes how it is classed.
            if (mode == null) {
                int defaultTint = button.getBackgroundTintList() == null ? 0 : button.getBackgroundTintList().getDefaultColor();
                // Mode 2 marks accent buttons; mode 0 leaves the background tint unchanged.
                int newMode;
                if (view.getId() == R.id.btn_activate || view.getId() == R.id.btn_account
                        || (isBackground && defaultTint == view.getContext().getColor(R.color.bg))) {
                    newMode = 2;
                } else if (isBackground && Color.alpha(defaultTint) > 0) {
                    newMode = 1;
                } else {
                    newMode = 0;
                }
                mode = newMode;
                this.buttonColorModes.put(button, mode);
            }
            if (mode.intValue() == 2) {
                labelColor = -16510449;
            }
            int iconColor;
            if (mode.intValue() != 2 && (view.getId() == R.id.nav_dashboard || (view instanceof NovaMenuButton))) {
                iconColor = XrayProfiles.pickReadableColor(-11538247, baseColor);
            } else {
                iconColor = labelColor;
            }
            // A list that is not stateful is replaced even if its default color matches, so
            // disabled buttons still get the faded color.
            if (button.getTextColors().getDefaultColor() != labelColor || !button.getTextColors().isStateful()) {
                button.setTextColor(buildColorStateList(labelColor));
            }
            if (button.getIconTint() == null || button.getIconTint().getDefaultColor() != iconColor || !button.getIconTint().isStateful()) {
                button.setIconTint(buildColorStateList(iconColor));
            }
            int series = mode.intValue() == 2 ? -2819983 : -15390421;
            // Mode 0 buttons keep whatever background tint they already have; only modes 1 and 2
            // get the series color.
            if (mode.intValue() != 0) {
                if (button.getBackgroundTintList() == null || button.getBackgroundTintList().getDefaultColor() != series || !button.getBackgroundTintList().isStateful()) {
                    button.setBackgroundTintList(buildColorStateList(series));
                }
            }
            int ripple = mode.intValue() == 2 ? 805704722 : 693104825;
            if (button.getRippleColor() == null || button.getRippleColor().getDefaultColor() != ripple) {
                button.setRippleColor(ColorStateList.valueOf(ripple));
            }
        } else if (view instanceof TextView) {
            TextView tvd = (TextView) view;
            Integer mode = this.textColorModes.get(tvd);
            if (mode == null) {
                // Read only on the first visit, before this class has recolored the view; mode 0
                // keeps the computed label color.
                int current = tvd.getCurrentTextColor();
                // Mode 1 takes the hint color, mode 2 the accent color.
                if (current == view.getContext().getColor(R.color.text_low) || current == view.getContext().getColor(R.color.text_faint)) {
                    mode = 1;
                } else if (current == view.getContext().getColor(R.color.green) || current == view.getContext().getColor(R.color.bg)) {
                    mode = 2;
                } else {
                    mode = 0;
                }
                this.textColorModes.put(tvd, mode);
            }
            if (mode.intValue() == 1) {
                labelColor = hintColor;
            } else if (mode.intValue() == 2) {
                labelColor = XrayProfiles.pickReadableColor(-11538247, baseColor);
            }
            if (tvd.getCurrentTextColor() != labelColor) {
                tvd.setTextColor(labelColor);
            }
            if (tvd.getHintTextColors() == null || tvd.getHintTextColors().getDefaultColor() != hintColor) {
                tvd.setHintTextColor(hintColor);
            }
            // Edit texts with a gradient background get a fixed fill and a stroke about 1dp wide,
            // for example 3 px at density 2.75; both are set only when the fill differs.
            if (isBackground && (tvd instanceof EditText) && (tvd.getBackground() instanceof GradientDrawable)) {
                GradientDrawable background = (GradientDrawable) tvd.getBackground().mutate();
                if (background.getColor() == null || background.getColor().getDefaultColor() != -15787235) {
                    background.setColor(-15787235);
                    background.setStroke(Math.round(view.getResources().getDisplayMetrics().density), -14864077);
                }
            }
        } else if (view instanceof ImageView) {
            ImageView imv = (ImageView) view;
            // An image with a gradient background behind it gets the readable accent instead of
            // the label color.
            if (imv.getBackground() instanceof GradientDrawable) {
                labelColor = XrayProfiles.pickReadableColor(-11538247, baseColor);
            }
            // Only vector images are tinted; bitmap images keep their own colors.
            if ((imv.getDrawable() instanceof VectorDrawable) || (imv.getDrawable() instanceof VectorDrawableCompat)) {
                if (imv.getImageTintList() == null || imv.getImageTintList().getDefaultColor() != labelColor) {
                    imv.setImageTintList(ColorStateList.valueOf(labelColor));
                }
            }
        }
        // Children inherit the pass type and the selection flag, which a card may have just
        // replaced.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyTheme(vg.getChildAt(i), isBackground, isSelected);
            }
        }
    }

    public final void refreshAll() {
        // The list is cleared and the flag set before the root pass, so only views met in this
        // pass are gathered.
        this.collectedTextViews.clear();
        this.collectingTexts = true;
        applyTheme(this.root, false, false);
        this.collectingTexts = false;
        // Background views run after the root pass, so for views inside the root their
        // background-pass colors are the ones that stay; detached views are skipped but remain
        // recorded.
        for (View tinted : this.tintedViews.keySet()) {
            if (tinted.isAttachedToWindow()) {
                tintBackground(tinted);
            }
        }
    }
}
