/*
 * Shows one group of stored moon alarms as RecyclerView rows and turns row taps and switch toggles
 * into actions. The constructor asks EventStore to load from preferences; on success reloadAlarms
 * copies the group's events, sorted in reverse order, into a fresh list that replaces alarms and
 * redraws every row. Each bound row builds an EventProvider from its MoonEvent for its texts and
 * icon. A tap reaches the AlarmSelectListener through AppUtils.runOnContext. A toggle changes the
 * event's active flag, saves the store and then reschedules all events.
 */
package app.obdanor;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.moonphasecalendar.R;

import ads.AppUtils;

import app.almanac.EventProvider;
import app.almanac.EventStore;
import app.almanac.MoonEvent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * UI adapter to host alarm data in an ArrayList
 */
public class AlarmAdapter extends RecyclerView.Adapter {

    /**
     * UI interface for AlarmAdapter to notify select of an alarm
     */
    public interface AlarmSelectListener {
        /**
         * UI interface that reacts on select an alarm in the list
         *
         * @param selected alarm record
         */
        void onAlarmSelected(MoonEvent selected);
    }

    /**
     * Alarm holder (viewholder) for recyclerlistview
     */
    static class AlarmHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView labelView;
        TextView descriptionView;
        TextView line1View;
        TextView line2View;
        TextView footerView;
        SwitchCompat switchView;
        ImageView iconView;

        /**
         * Alarm holder (viewholder) for recyclerlistview
         *
         * @param view RecycleListView child
         */
        AlarmHolder(View view) {
            super(view);
            itemView = view;
            // Lookups run once per inflated row; bindAlarm reuses these cached views each time the
            // row is recycled.
            labelView = view.findViewById(R.id.labelText);
            descriptionView = view.findViewById(R.id.descriptionText);
            line1View = view.findViewById(R.id.line1);
            line2View = view.findViewById(R.id.line2);
            footerView = view.findViewById(R.id.footerText);
            switchView = view.findViewById(R.id.activeSwitch);
            iconView = view.findViewById(R.id.image);
        }
    }

    private final Context context;
    private final AlarmSelectListener listener;
    /**
     * Key into EventStore.eventsByGroup that picks the group this adapter shows; a key with no
     * entry gives an empty list.
     */
    private final long groupKey;
    /**
     * Starts empty so getItemCount is 0 before loading finishes; showAlarms swaps in a new list
     * rather than changing this one.
     */
    private ArrayList<MoonEvent> alarms = new ArrayList<>();


    public AlarmAdapter(
        Context context_, long groupKey_, EventStore.Callback onLoadCallback_, AlarmSelectListener onListener_
    ) {
        groupKey = groupKey_;
        context = context_;
        listener = onListener_;

        // Loading starts as soon as the adapter is built, and the rows stay empty until the
        // callback reports success.
        EventStore.loadFromPrefs(
            context, (success) -> { onAlarmsLoaded(onLoadCallback_, success); }
        );
    }

    /**
     * Dispatches the state change of alarms from <code>EventStore</code>
     */
    private void onAlarmsLoaded(EventStore.Callback onAlarmsLoadedCallback_, boolean isLoaded) {
        // On failure the list is left as it was, but the caller's callback still receives the
        // result.
        if (isLoaded) {
            reloadAlarms();
        }

        onAlarmsLoadedCallback_.onResult(isLoaded);
    }

    private void onAlarmClick(MoonEvent alarm) {
        listener.onAlarmSelected(alarm);
    }

    private void onRowClick(MoonEvent alarm, View v) {
        // The row is not reported at once: AppUtils.runOnContext gets a 100 ms sleep as its first
        // step and the listener call as its second.
        AppUtils.runOnContext(
            context,
            () -> SystemClock.sleep(100),
            () -> onAlarmClick(alarm)
        );
    }

    private void onSwitchSynced(boolean isSynced) {
        // Each save leads to rescheduling every stored event so timers follow the new active
        // flags; isSynced is not read and the rescheduling result is dropped.
        EventStore.rescheduleAll(
            context,
            (success) -> {
            }
        );
    }

    /**
     * Saves the new alarm state
     *
     * @param checked Alarm switch state
     */
    private void onSwitchChanged(MoonEvent alarm, CompoundButton button, boolean checked) {
        // loadAlarms copies references into the display list, so this changes the event object
        // that the store then saves.
        alarm.setActive(checked);

        // Sync state changes
        EventStore.saveToPrefs(context, (success) -> onSwitchSynced(success));
    }

    private void loadAlarms(ArrayList<MoonEvent> displayCollection_) {
        ArrayList<MoonEvent> sourceCollection = EventStore.eventsByGroup.get(groupKey);
        if (sourceCollection != null) {
            // Sorts the store's own list in place, in reverse of MoonEvent's natural order, before
            // copying; a missing group leaves the display list empty.
            Collections.sort(sourceCollection, Collections.reverseOrder());
            displayCollection_.addAll(sourceCollection);
        }
    }

    private void showAlarms(ArrayList<MoonEvent> displayCollection_) {
        // A fresh list is installed and notifyDataSetChanged redraws every row, since no per-item
        // change is tracked.
        alarms = displayCollection_;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        try {
            // A null list counts as zero rows.
            return alarms != null ? alarms.size() : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindAlarm((AlarmHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Displays values into the view alarm holder row
     *
     * @param holder   Alarm holder object
     * @param position of the holder
     */

    public void bindAlarm(AlarmHolder holder, int position) {

        // Check if alarms were initialized before
        if (alarms != null) {
            // The event is looked up by the position that the bind is for; the holder's own may be
            // unknown while updates wait.
            MoonEvent alarm = alarms.get(position);
            // A recycled row still holds the listener of the alarm it showed before.
            holder.switchView.setOnCheckedChangeListener(null);
            // Logs each bound event's JSON at debug level on every bind.
            Log.d("exampleCodeAMA", "AMA64: Adapter data: " + alarm.getJson().toString());

            // With no provider for the event, the row shows dashes and an unchecked switch.
            EventProvider provider = MoonEvent.createEvent(context, alarm);
            if (provider != null) {
                provider.updateAlert();

                holder.labelView.setText(provider.getTitle());
                holder.descriptionView.setText(provider.getDescription());
                holder.line1View.setText(provider.getSummary());
                holder.line2View.setText(provider.getSubtitle());
                holder.footerView.setText(provider.getTag());

                provider.setIcon(holder.iconView);

                // Runs while the switch has no listener, so restoring the stored state does not
                // trigger a save.
                holder.switchView.setChecked(alarm.isActive());
            } else {
                holder.labelView.setText("-");
                holder.descriptionView.setText("-");
                holder.line1View.setText("-");
                holder.line2View.setText("-");
                holder.footerView.setText("-");

                holder.switchView.setChecked(false);
            }

            // Listeners are attached last and capture this row's event, so later taps and toggles
            // act on it.
            holder.itemView.setOnClickListener(v -> onRowClick(alarm, v));
            holder.switchView.setOnCheckedChangeListener((button, isChecked) ->
                onSwitchChanged(alarm, button, isChecked)
            );
        }
    }

    @NonNull
    @Override
    public AlarmHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so its layout params apply to the row.
        View alarmLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moon_alarm, parent, false);

        return new AlarmHolder(alarmLayout);
    }

    /**
     * Reload events from preferences.
     */
    public void reloadAlarms() {

        // A new list per reload, filled by loadAlarms and then handed to showAlarms, so the list
        // on screen is not changed while it is being filled.
        ArrayList<MoonEvent> displayCollection = new ArrayList<>();
        AppUtils.runOnContext(
            context,
            () -> loadAlarms(displayCollection),
            () -> showAlarms(displayCollection)
        );
    }
}
