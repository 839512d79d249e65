/*
 * Hosts a three-tab pager of alarm pages (moon list, sun, advanced alarms) and ties together event
 * storage, the exact-alarm permission and alarm rescheduling. On resume, after a short background
 * wait, it checks on API 31 and later whether exact alarms can be scheduled. If they can't, it
 * goes to the permission flow. Otherwise, and on older versions, it loads the stored events and
 * shows a warning dialog when none exist. Event edits arrive as JSON through a fragment result
 * listener registered in onCreate. Each edit is added, removed or updated in EventStore, then
 * alarms are rescheduled and refresh runs, which syncs the clock notification channel and
 * refreshes every page held in pageFragments. selectedPage, kept current by the pager, becomes the
 * category of the new event built when the floating button is tapped.
 */
package alarm.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.quaveren.moonphasecalendar.NotificationHelper;
import com.quaveren.moonphasecalendar.R;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.almanac.EventStore;
import app.almanac.MoonEvent;
import app.data.AppSettings;
import app.obdanor.TypedFragmentAdapter;

import ads.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class AlarmConfigFragment extends BaseFragment {
	/**
	 * Only passed on to the view controller (setUpArrowHidden in onDetach, setBackArrowHidden in
	 * onResume); callers set it through setAlarmsEnabled.
	 */
	private boolean alarmsEnabled = false;
	/**
	 * Raw list of the tab fragments in tab order. It is filled in onViewCreated and cleared in
	 * onDestroyView, and refresh casts each entry to BaseFragment, so only BaseFragment subclasses
	 * may be added.
	 */
	private final ArrayList pageFragments = new ArrayList<>();
	/**
	 * Registered as a field initializer so registration happens before the fragment is created, as
	 * the Activity Result API requires; the boxed result is passed to onExactAlarmResult.
	 */
	private final ActivityResultLauncher<String> permissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onExactAlarmResult((Boolean) isGranted));
	/**
	 * One-based tab number: onPageSelected stores position + 1, so the sun tab at position 1 gives
	 * 2. It starts at 1 to match the first tab before any page change.
	 */
	private int selectedPage = 1;

	public boolean isAlarmsEnabled() {
		return alarmsEnabled;
	}

	public void setAlarmsEnabled(boolean enabled) {
		this.alarmsEnabled = enabled;
	}

	/**
	 * A grant is only logged. A denial is also reported through showMessage.
	 */
	private void onExactAlarmResult(Boolean isGranted) {
		if (isGranted) {
			Log.d("sampleAppCodeCAF", "local SCHEDULE_EXACT_ALARM: PERMISSION_GRANTED");
		} else {
			// Explain to the user that the feature is unavailable.
			Log.d("sampleAppCodeCAF", "local SCHEDULE_EXACT_ALARM: NOT PERMISSION GRANTED");
			// The same string is the dialog title and the prefix of the message, giving "<advanced
			// alarms>: <disabled>".
			final String advanced_alarms = getString(R.string.advanced_alarms);
			getViewController().showMessage(getContext(), advanced_alarms,
					String.format(Locale.getDefault(), "%s: %s", advanced_alarms, getString(R.string.disabled)));
		}
	}

	/**
	 * Used as the delayed follow-up in the rationale branch of checkExactAlarmPermission, so that
	 * result also reaches onExactAlarmResult.
	 */
	private void requestExactAlarmPermission() {
		permissionLauncher.launch(Manifest.permission.SCHEDULE_EXACT_ALARM);
	}

	// Shows the alarm warning when no events are stored
	private void scheduleAlarms(final Context context) {
		if (context != null) {
			try {
				// The loaded flag is ignored and the stored list is read directly. A null list
				// shows nothing, and only a non-null empty list opens the warning, whose dialog is
				// shown through DialogCallback.
				EventStore.loadFromPrefs(context, (boolean isLoaded) -> {
					final ArrayList events = EventStore.getEvents();
					if (events != null && events.size() <= 0) {
						AppUtils.showAdvancedAlarmsWarning(context, false, new DialogCallback(this));
					}
				});
			} catch (Exception e) {
				// Only exceptions thrown while starting the load are caught here, and they are
				// logged rather than rethrown.
				AppUtils.logError(e, "sampleAppCodeCAF", "257");
			}
		}
	}

	/**
	 * A grant builds a new template event and opens the setup page for it; a denial is only
	 * logged.
	 */
	private void onScheduleResult(final boolean granted) {
		if (granted) {
			final MoonEvent event = new MoonEvent();
			// The category is the current one-based tab, e.g. 3 when the advanced alarms tab is
			// selected.
			event.setCategory(selectedPage);
			event.setType(1L);
			event.setActive(true);
			event.setHaptic(true);
			event.setRepeat(-11111111L);
			// Epochs are stored in seconds: 1,700,000,000,123 ms becomes 1,700,000,000 after
			// integer division.
			final long now = System.currentTimeMillis() / 1000L;
			event.setEpoch(now);
			event.setLastEventEpoch(now);
			final Context context = getContext();
			if (context != null) {
				event.setPath(Uri.parse(
						ContentResolver.SCHEME_ANDROID_RESOURCE +
								"://" +
								context.getPackageName() +
								"/" +
								R.raw.dangerous_alarm_clock).toString());
			}
			// Per the interface parameter names, the page is added to the back stack and animated.
			getViewController().showAlarmSetupPage(true, true, event);
			Log.d("sampleAppCodeCAF", "onScheduleAlarmsPermissionResult(true)");
		} else {
			Log.e("sampleAppCodeCAF", "onScheduleAlarmsPermissionResult(false)");
		}
	}

	/**
	 * There are three outcomes. An existing grant is only logged. When a rationale is due, the
	 * request is launched after a 300 ms wait. Otherwise it is launched at once. Both requests go
	 * through permissionLauncher.
	 */
	private void checkExactAlarmPermission() {
		final Context context = getContext();
		if (context == null) {
			return;
		}
		if (androidx.core.content.ContextCompat.checkSelfPermission(context,
				Manifest.permission.SCHEDULE_EXACT_ALARM) ==
				PackageManager.PERMISSION_GRANTED) {
			Log.d("sampleAppCodeCAF", "SCHEDULE_EXACT_ALARM: PERMISSION_GRANTED");
		} else if (shouldShowRequestPermissionRationale(Manifest.permission.SCHEDULE_EXACT_ALARM)) {
			Log.d("sampleAppCodeCAF", "SCHEDULE_EXACT_ALARM: shouldShowRequestPermissionRationale");
			AppUtils.runOnContext(context, () -> SystemClock.sleep(300), this::requestExactAlarmPermission);
		} else {
			// You can directly ask for the permission.
			Log.d("sampleAppCodeCAF", "SCHEDULE_EXACT_ALARM: ask for permission");
			// The registered ActivityResultCallback gets the result of this request.
			permissionLauncher.launch(Manifest.permission.SCHEDULE_EXACT_ALARM);
		}
	}

	@Override
	public void refresh() {
		// Nothing happens without a context. Otherwise the events load asynchronously, the clock
		// notification channel is matched to whether any events exist, and the events are saved
		// before every page refreshes.
		super.refresh();
		try {
			final Context context = getContext();
			if (context == null) {
				return;
			}
			EventStore.loadEvents(context, result -> {
				// When events exist but the channel is off, the channel is created and its
				// settings are opened. When none exist and the channel is on, the pending
				// notification is cancelled and the channel is deleted.
				if (!result.isEmpty()) {
					if (!NotificationHelper.isClockChannelEnabled(context)) {
						NotificationHelper.createClockChannel(context);
						NotificationHelper.openClockChannelSettings(context);
					}
				} else {
					if (NotificationHelper.isClockChannelEnabled(context)) {
						NotificationHelper.cancelAlarmNotification(context);
						NotificationHelper.deleteClockChannel(context);
					}
				}
				// The 100 ms wait runs as the background step and the save as the follow-up, so
				// pages refresh only from the save callback; the saved flag is ignored.
				AppUtils.runOnContext(context, () -> {
					SystemClock.sleep(100);
				}, () -> EventStore.saveToPrefs(context, (boolean saved) -> {
					final ArrayList pages = pageFragments;
					int i = 0, size = pages.size();
					while (i < size) {
						((BaseFragment) pages.get(i)).refresh();
						i++;
					}
				}));
			});
		} catch (Exception e) {
			// Exceptions thrown while starting the load are printed and otherwise ignored.
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Fragment fragment = this;
		// Passing this fragment as lifecycle owner ties the listener to its lifecycle. The request
		// key and message key must match what the sending page uses.
		getParentFragmentManager().setFragmentResultListener("com.quaveren.moonphasecalendar.fragment.request", fragment, (requestKey, result) -> {
			Log.d("sampleAppCodeCAF", "Result: " + result);
			try {
				final String eventJson = result.getString("com.quaveren.moonphasecalendar.fragment.message");
				Log.d("sampleAppCodeCAF", "Result MoonEvent: " + eventJson);
				final MoonEvent event = new MoonEvent();
				// Missing or empty JSON leaves a default MoonEvent, whose id and remove flag then
				// pick the branch below.
				if (eventJson != null && !eventJson.isEmpty()) {
					event.setJson(new JSONObject(eventJson));
				}
				final long id = event.getId();
				final Context context = getContext();
				// The branches go as follows. For id 0 with remove false, the event gets a fresh
				// id and is added. For any id with remove true, it is removed. For id 5 with
				// remove false, it is updated.
				if (id <= 0 && !event.isRemove()) {    // id <= 0 && !event.isRemove() --> add
					event.setId(EventStore.nextId());
					EventStore.addEvent(context, event, (boolean added) -> {
						try {
							// Each branch waits 300 ms, reschedules all alarms and then calls
							// refresh, so the channel state and the pages reflect the change.
							AppUtils.runOnContext(context, () -> SystemClock.sleep(300), () -> EventStore.rescheduleAll(context, (boolean rescheduled) -> refresh()));
						} catch (Exception e) {
							AppUtils.logError(e, "sampleAppCodeCAF", "75");
						}
					});
				} else if (event.isRemove()) {
					EventStore.removeEvent(context, event, (boolean removed) -> {
						try {
							// Removal saves the list to preferences first and then waits and
							// reschedules like the other branches.
							EventStore.saveToPrefs(context, (boolean saved) -> AppUtils.runOnContext(context, () -> SystemClock.sleep(300), () -> EventStore.rescheduleAll(context, (boolean rescheduled) -> refresh())));
						} catch (Exception e) {
							AppUtils.logError(e, "sampleAppCodeCAF", "82");
						}
					});
				} else {
					EventStore.updateEvent(context, event, (boolean updated) -> {
						try {
							AppUtils.runOnContext(context, () -> SystemClock.sleep(300), () -> EventStore.rescheduleAll(context, (boolean rescheduled) -> refresh()));
						} catch (Exception e) {
							AppUtils.logError(e, "sampleAppCodeCAF", "88");
						}
					});
				}
			} catch (Exception e) {
				AppUtils.logError(e, "sampleAppCodeCAF", "92");
			}
		});
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the FragmentManager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_configuration_alarm, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// The pages are rebuilt in onViewCreated, so the list is emptied with the view. The
			// reschedule result is ignored.
			pageFragments.clear();
			EventStore.rescheduleAll(getContext(), isReloaded -> {
			});
		} catch (Exception e) {
			AppUtils.logError(e, "sampleAppCodeCAF", "336");
		}
	}

	@Override
	public void onDetach() {
		try {
			// This runs before super.onDetach, which dismisses the tracked dialogs.
			AppSettings.hideKeyboard(getActivity());
			getViewController().setUpArrowHidden(true, this.alarmsEnabled);
		} catch (Exception e) {
			AppUtils.logError(e, "sampleAppCodeCAF", "262");
		}
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			final Context context = getContext();
			// A failed save is retried once with a fresh getContext(), and the retry's result is
			// ignored.
			EventStore.saveToPrefs(context, (boolean result) -> {
				if (result) {
					Log.d("sampleAppCodeCAF", "saveEvents [done]");
				} else {
					Log.d("sampleAppCodeCAF", "saveEvents [failed]");
					EventStore.saveToPrefs(getContext(), isLoaded -> {
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only this request code is handled. An empty result array counts as denied, and otherwise
		// the first entry decides.
		if (313373 == requestCode) {
			try {
				Log.d("sampleAppCodeCAF", "onRequestPermissionsResult(" + requestCode + ");");
				onScheduleResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			} catch (Exception e) {
				AppUtils.logError(e, "sampleAppCodeCAF", "346");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The UI calls run in the follow-up after a 300 ms background wait.
		AppUtils.runInBackground(getActivity(), () -> SystemClock.sleep(300), () -> {
			// Verificar si el usuario habilitó el permiso de alarmas exactas
			getViewController().setBackArrowHidden(false, this.alarmsEnabled);
			getViewController().setTabIconsVisible(false);
			// AlarmManager.canScheduleExactAlarms exists from API 31. Below that, scheduleAlarms
			// runs without a permission check.
			if (Build.VERSION.SDK_INT >= 31) {
				final Activity activity = getActivity();
				if (activity != null) {
					final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
					if (!alarmManager.canScheduleExactAlarms()) {
						checkExactAlarmPermission();
					} else {
						scheduleAlarms(getContext());
					}
				}
			} else {
				scheduleAlarms(getContext());
			}
		});
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		final Context context = getContext();
		if (context == null) {
			return;
		}
		// Cleared before adding so that a recreated view does not leave duplicate pages in the
		// list.
		pageFragments.clear();
		// The order of the adds fixes the tab order, the pageFragments order, the tabIcons order
		// and the selectedPage numbers: moon list 1, sun 2, advanced alarms 3.
		final TypedFragmentAdapter adapter = new TypedFragmentAdapter(getChildFragmentManager());
		final MoonAlarmListFragment listMoonAlarmFragment = new MoonAlarmListFragment();
		pageFragments.add(listMoonAlarmFragment);
		adapter.addFragment(
				listMoonAlarmFragment,
				getString(R.string.moon));
		final SunAlarmFragment sunAlarmFragment = new SunAlarmFragment();
		pageFragments.add(sunAlarmFragment);
		adapter.addFragment(
				sunAlarmFragment,
				getString(R.string.sun));
		final MoonAlarmFragment moonAlarmFragment = new MoonAlarmFragment();
		pageFragments.add(moonAlarmFragment);
		adapter.addFragment(
				moonAlarmFragment,
				getString(R.string.advanced_alarms));
		final ViewPager pager = v.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		final TabLayout tabLayout = v.findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(pager);

		// Inicializar los iconos de las pestañas
		int[] tabIcons = {R.drawable.ic_moon, R.drawable.ic_sun, R.drawable.ic_alarm};

		// i and integer advance together, so both index the same tab. A missing tab is skipped,
		// and an exception stops assigning the remaining icons.
		for (int i = 0, integer = 0; i < tabIcons.length; integer++, i++) {
			try {
				final int tabIcon = tabIcons[i];
				final TabLayout.Tab tabAt = tabLayout.getTabAt(integer);
				if (tabAt != null) {
					tabAt.setIcon(tabIcon);
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageSelected(int i) {
				// Converts the zero-based pager position to the one-based category used by
				// onScheduleResult.
				selectedPage = i + 1;
			}
		});

		final FloatingActionButton fab = v.findViewById(R.id.fab);
		fab.setOnClickListener(view -> {
			// The callback passes true to onScheduleResult, so the setup page opens with a new
			// event for the current tab.
			AppUtils.requestExactAlarmPermission(getActivity(), isGranted -> onScheduleResult(true));
		});
	}
}
