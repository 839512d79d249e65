/*
 * Static helpers that tie the configuration step to LocationFragment. They create one with a given
 * next-button flag and report its class, and they read or write that flag only when the given
 * fragment is a LocationFragment.
 */
package alarm.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

public abstract class ConfigurationFragmentHelper {
	public static BaseFragment createFragment(Context context, boolean buttonNextEnabled) {
		LocationFragment fragment = new LocationFragment();
		fragment.setButtonNextEnabled(buttonNextEnabled);
		return fragment;
	}

	/**
	 * Returns the class object itself, typed as Object.
	 */
	public static Object getFragmentClass(Context context) {
		return LocationFragment.class;
	}

	public static boolean isConfigurationFragment(final Fragment fragment) {
		return fragment instanceof LocationFragment;
	}

	/**
	 * Any other fragment reports false, and setButtonNextEnabled ignores it.
	 */
	public static boolean isButtonNextEnabled(Fragment currentFragment) {
		if (currentFragment instanceof LocationFragment) {
			return ((LocationFragment) currentFragment).isButtonNextEnabled();
		}
		return false;
	}

	public static void setButtonNextEnabled(Fragment currentFragment, boolean enabled) {
		if (currentFragment instanceof LocationFragment) {
			((LocationFragment) currentFragment).setButtonNextEnabled(enabled);
		}
	}
}
