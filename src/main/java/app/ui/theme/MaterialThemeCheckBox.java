/*
 * A checkbox whose button tint can follow the Material theme. The constructor wraps the context
 * with the theme overlay, applies any buttonTint attribute, and records the useMaterialThemeColors
 * flag. When the flag is set and no tint is present, attaching to a window applies a tint built
 * from the theme's colours. setUseMaterialThemeColors applies that theme tint or clears the tint
 * altogether.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialThemeCheckBox extends AppCompatCheckBox {

    /**
     * This style is used both for the theme overlay and as the fallback when attributes are
     * resolved.
     */
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    /**
     * Rows match checkBoxColorStates indices 0 to 3: enabled and checked, enabled and unchecked,
     * disabled and checked, disabled and unchecked. A negative attribute means that state must be
     * absent, and ColorStateList uses the first row that matches.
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
        this(context, attrs, R.attr.checkboxStyle);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // The tint is built on first use and the same instance is reused afterwards.
        if (themeColorsTint == null) {

            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

            int[] checkBoxColorStates = new int[enabledCheckedStates.length];
            // layer draws the second colour over colorSurface at the given alpha. The checked
            // accent is fully opaque, unchecked uses colorOnSurface at 54%, and both disabled
            // states use it at 38%.
            checkBoxColorStates[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1.0f);
            checkBoxColorStates[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            checkBoxColorStates[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            checkBoxColorStates[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);

            themeColorsTint = new ColorStateList(enabledCheckedStates, checkBoxColorStates);
        }
        return themeColorsTint;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The theme tint goes on only when no tint exists yet, so a buttonTint set in XML or code
        // before attach is kept.
        if (useThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColors) {
        this.useThemeColors = useThemeColors;
        if (useThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off removes any tint, including one that came from buttonTint.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        // The overlay has to be applied inside the super call, since that must be the first
        // statement. getContext() then returns the wrapped context, which is why context is
        // reassigned next.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        context = getContext();

        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context,
                        attrs,
                        R.styleable.MaterialCheckBox,
                        defStyleAttr,
                        defStyleRes);

        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this,
                    MaterialResources.getColorStateList(context, a, R.styleable.MaterialCheckBox_buttonTint));
        }
        // The flag defaults to false. It is only stored here, and the tint it asks for is applied
        // in onAttachedToWindow.
        useThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);

        // The TypedArray must not be read after recycle.
        a.recycle();
    }
}
