/*
 * Builds ripple color lists from a normal ColorStateList and tests drawable state arrays.
 * withRippleColors samples the normal list in the selected-pressed, focused and pressed states,
 * doubles each alpha, and maps the results to selected, focused and default. ensureDefaultColor
 * turns a null list into transparent and warns on older platforms.
 */
package ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;

import androidx.core.graphics.ColorUtils;

public abstract class RippleColors {
   private static final int[] STATE_PRESSED_SET = new int[]{android.R.attr.state_pressed};
   private static final int[] STATE_FOCUSED_SET = new int[]{android.R.attr.state_focused};
   private static final int[] STATE_SELECTED_PRESSED_SET = new int[]{android.R.attr.state_selected, android.R.attr.state_pressed};
   private static final int[] STATE_SELECTED_SET = new int[]{android.R.attr.state_selected};
   private static final int[] STATE_ENABLED_PRESSED_SET = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
   static final String TAG = RippleColors.class.getSimpleName();

   /**
    * A ColorStateList picks the first entry that matches, so the StateSet.NOTHING entry must stay
    * last as the catch-all.
    */
   public static ColorStateList withRippleColors(ColorStateList normalColorStateList) {
      int[][] rippleStates = new int[3][];
      int[] colors = new int[3];
      rippleStates[0] = STATE_SELECTED_SET;
      // The selected entry takes the color the normal list gives for selected plus pressed.
      colors[0] = colorForState(normalColorStateList, STATE_SELECTED_PRESSED_SET);
      rippleStates[1] = STATE_FOCUSED_SET;
      colors[1] = colorForState(normalColorStateList, STATE_FOCUSED_SET);
      rippleStates[2] = StateSet.NOTHING;
      colors[2] = colorForState(normalColorStateList, STATE_PRESSED_SET);
      return new ColorStateList(rippleStates, colors);
   }

   /**
    * Doubles the alpha, capped at 255, and keeps the RGB: alpha 64 becomes 128, and alpha 200
    * becomes 255.
    */
   private static int doubleAlpha(int color) {
      return ColorUtils.setAlphaComponent(color, Math.min(Color.alpha(color) * 2, 255));
   }

   /**
    * A null list gives color 0 (fully transparent), which stays 0 after doubling; a state with no
    * match falls back to the list's default color.
    */
   private static int colorForState(ColorStateList colorStateList, int[] state) {
      int color = 0;
      if (colorStateList != null) {
         color = colorStateList.getColorForState(state, colorStateList.getDefaultColor());
      }

      return doubleAlpha(color);
   }

   /**
    * A null list becomes a single transparent color. Up to O_MR1 it only logs a warning when the
    * default is transparent but the enabled-pressed color is not; the list itself is returned
    * unchanged.
    */
   public static ColorStateList ensureDefaultColor(ColorStateList normalColorStateList) {
      if (normalColorStateList == null) {
         return ColorStateList.valueOf(0);
      } else {
         if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            int defaultColor = normalColorStateList.getDefaultColor();
            int enabledPressedColor = normalColorStateList.getColorForState(STATE_ENABLED_PRESSED_SET, 0);
            if (Color.alpha(defaultColor) == 0 && Color.alpha(enabledPressedColor) != 0) {
               Log.w(TAG, "Use a non-transparent color for the default color as it will be used to finish ripple animations.");
            }
         }

         return normalColorStateList;
      }
   }

   public static boolean isActiveEnabledState(int[] state) {
      boolean enabled = false;
      boolean active = false;
      int[] states = state;
      int length = state.length;

      // True only when state_enabled and at least one of the other three states are present, in
      // any order. An empty array gives false.
      for(int index = 0; index < length; ++index) {
         int s = states[index];
         if (s == android.R.attr.state_enabled) {
            enabled = true;
         } else if (s == android.R.attr.state_focused || s == android.R.attr.state_pressed || s == android.R.attr.state_hovered) {
            active = true;
         }
      }

      return enabled && active;
   }
}
