/*
 * Shows moon alarms in a RecyclerView. onViewCreated installs a LoadingAdapter and hands
 * createAdapter to AppUtils.runOnContext. The MoonAlarmAdapter built there calls back to attach
 * itself to the list in place of the loading adapter. When the adapter reports a chosen MoonEvent,
 * a 15 ms sleep callback is paired with one that opens the alarm setup page for that event.
 * refresh reloads the adapter's alarms once the adapter exists.
 */
package alarm.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.quaveren.moonphasecalendar.R;

import app.almanac.MoonEvent;
import app.obdanor.LoadingAdapter;
import app.obdanor.MoonAlarmAdapter;

import ads.AppUtils;

public class MoonAlarmFragment extends BaseFragment {

    /**
     * Null until createAdapter runs, which is why refresh checks it.
     */
    private MoonAlarmAdapter adapter;

    /**
     * Attach and change RecyclerView adapter.
     * Needs to be in main thread.
     */
    private void applyAdapter(RecyclerView ll, boolean animate) {
        if (animate) {
            ll.setAdapter(adapter);
        } else {
            ll.setAdapter(adapter);
        }
    }


    private void scheduleAlarm(MoonEvent designatedAlarm) {
        getViewController().showAlarmSetupPage(true, true, designatedAlarm);
    }

    private void delayThenSchedule(Context context, MoonEvent designatedAlarm) {
        AppUtils.runOnContext(context, () -> {
            // The 15 ms pause is the first callback; opening the setup page is the second.
            SystemClock.sleep(15);
        }, () -> {
            scheduleAlarm(designatedAlarm);
        });
    }


    /**
     * Creates the alarm adapter; it attaches itself to the RecyclerView through the callback.
     */
    private void createAdapter(Context context, RecyclerView rv) {
        // The first callback receives the adapter's animate flag and installs the adapter on rv.
        // The second receives the MoonEvent the user chose.
        adapter = new MoonAlarmAdapter(context, 3L, animate -> {
            applyAdapter(rv, animate);
        }, moonEvent -> {
            delayThenSchedule(context, moonEvent);
        });
    }


    @Override
    public void refresh() {
        super.refresh();
        // Skipped while detached, when there is no context, or before the adapter has been
        // created.
        if ((getContext() != null) && (adapter != null)) {
            adapter.reloadAlarms();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_configuration_alarm_moon, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        // Without a context, neither the list nor the adapter is set up.
        if (context == null) {
            return;
        }

        RecyclerView rv = view.findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setItemAnimator(new DefaultItemAnimator());

        // Placeholder adapter until the alarm adapter is ready
        rv.setAdapter(new LoadingAdapter());

        // Create the alarm adapter
        AppUtils.runOnContext(context, () -> {
            // The list shows the loading adapter until the new adapter's first callback replaces
            // it.
            createAdapter(context, rv);
        }, null);
    }

}
