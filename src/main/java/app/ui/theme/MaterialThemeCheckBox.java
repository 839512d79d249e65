package app.ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import ui.attrs.AttrIds;
import attrs.StyleIds;
import attrs.ThemeAttrs;
import colors.ThemeColors;
import compat.CompatAttrs;
import styling.StyledResources;

public class MaterialThemeCheckBox extends AppCompatCheckBox {

    private static final int defStyleRes = StyleIds.checkBoxDefaultStyle;
    /**
     * Row order matters: ColorStateList uses the first row that matches, and each index of
     * checkBoxColorStates gives the colour for the row at the same index.
     */
    private static final int[][] enabledCheckedStates =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
            };
    private boolean useThemeColors;
    private ColorStateList themeColorsTint;

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, CompatAttrs.checkboxStyle);
    }

    /**
     * Built once and cached, so theme colours are read from this view's context only on first use;
     * a later theme change will not rebuild it.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (themeColorsTint == null) {

            int colorControlActivated = ThemeColors.getColor(this, CompatAttrs.colorControlActivated);
            int colorOnSurface = ThemeColors.getColor(this, ThemeAttrs.colorOnSurface);
            int colorSurface = ThemeColors.getColor(this, ThemeAttrs.colorSurface);

            int[] checkBoxColorStates = new int[enabledCheckedStates.length];
            // Enabled and checked uses the full activated colour. The other states blend onSurface
            // over surface at 54% (enabled, unchecked) or 38% (disabled).
            checkBoxColorStates[0] = ThemeColors.layer(colorSurface, colorControlActivated, 1.0f);
            checkBoxColorStates[1] = ThemeColors.layer(colorSurface, colorOnSurface, 0.54f);
            checkBoxColorStates[2] = ThemeColors.layer(colorSurface, colorOnSurface, 0.38f);
            checkBoxColorStates[3] = ThemeColors.layer(colorSurface, colorOnSurface, 0.38f);

            themeColorsTint = new ColorStateList(enabledCheckedStates, checkBoxColorStates);
        }
        return themeColorsTint;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applied only when the theme-colours flag is set and no tint exists yet, so a buttonTint
        // from XML or code takes precedence.
        if (useThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColors) {
        this.useThemeColors = useThemeColors;
        if (useThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        // The context is wrapped with the overlay before super runs, so the widget inflates
        // against the overlaid theme.
        super(overlay.ThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        // Reassigned so the attributes below resolve against the wrapped context rather than the
        // caller's.
        context = getContext();

        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context,
                        attrs,
                        AttrIds.checkBoxAttrs,
                        defStyleAttr,
                        defStyleRes);

        if (a.hasValue(AttrIds.checkBoxButtonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this,
                    StyledResources.getColorStateList(context, a, AttrIds.checkBoxButtonTint));
        }
        // Only recorded here; the tint is applied in onAttachedToWindow.
        useThemeColors = a.getBoolean(AttrIds.checkBoxUseThemeColors, false);

        a.recycle();
    }
}
