/*
 * Base class for the alarm UI fragments. On attach it takes the hosting context as a
 * ViewController, through which subclasses drive navigation, dialogs, ads and toolbar state via
 * getViewController(). On detach it dismisses the dialogs registered with addDialog. refresh and
 * onEventsChanged are empty hooks for subclasses to override.
 */
package alarm.ui;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ads.AdProvider;

import app.almanac.MoonEvent;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
	/**
	 * Null until onAttach runs, so getViewController() returns null before attach.
	 */
	private ViewController viewController;
	/**
	 * Raw list cast back to AlertDialog on detach, so only AlertDialogs may be added.
	 */
	private final ArrayList dialogs = new ArrayList();
	private final ArrayList progressDialogs = new ArrayList();

	/**
	 * Implemented by the context the fragment attaches to; onAttach rejects any other context.
	 */
	public interface ViewController {
		void showDialog(AlertDialog dialog);

		void cleanupBanner();

		void setBackArrowHidden(final boolean hidden, final boolean animate);

		void requestNotificationPermission(final Runnable onEnabled, final Runnable onRationale, final Runnable onDenied);

		boolean canWatchRewardedAd();

		void sendTranslationEmail();

		void showLocationSearch();

		void setUpArrowHidden(final boolean hidden, final boolean upGoesHome);

		void setOptionsMenuVisible(boolean visible);

		void returnHomeAfterDelay();

		void showAlarmSetupPage(final boolean addToBackStack, final boolean animate, final MoonEvent event);

		void showHomePage(final boolean addToBackStack, final boolean animate);

		void startLocationTracking();

		void showLocationPage(final boolean addToBackStack, final boolean animate);

		void showMessage(final Context context, final String title, final String message);

		void stopLocationTracking();

		void showAlarmsPage(final boolean addToBackStack, final boolean animate, final boolean alarmsEnabled);

		void setTabIconsVisible(boolean visible);

		void showLocationPageWithNext(final boolean addToBackStack, final boolean animate);

		void showBanner();

		boolean isFirstRun();

		void navigateBack();

		void showRewardedAd(final AdProvider.AdResultListener listener);

		void watchRewardedAd();

		void setBackEnabled(final boolean enabled);
	}

	public void refresh() {}

	public void onEventsChanged() {}

	/**
	 * Package-private, which lets DialogCallback in the same package reach it.
	 */
	ViewController getViewController() {
		return viewController;
	}

	public void addDialog(final AlertDialog dialog) {
		dialogs.add(dialog);
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			viewController = (ViewController) context;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the context so the failing host is identifiable.
			throw new ClassCastException(context.toString() + " must implement ViewController");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// An exception from any dismiss skips the remaining dismissals and clears, and it is only
		// printed.
		try {
			for (final Object dialog : this.dialogs) {
				((AlertDialog) dialog).dismiss();
			}
			this.dialogs.clear();

			for (final Object o_ : progressDialogs) {
				((ProgressDialog) o_).dismiss();
			}
			progressDialogs.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
