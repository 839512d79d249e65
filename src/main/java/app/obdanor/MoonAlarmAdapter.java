/*
 * Lists the alarms of the group selected by groupKey. Each row is filled from an EventProvider
 * built for that alarm and has a switch that turns the alarm on or off. The constructor asks
 * EventStore to load from preferences. On success, reloadAlarms copies the group's events from
 * EventStore.eventsByGroup, sorted in reverse, into a new list that setAlarms swaps in, and either
 * way the callback receives the result. Toggling a switch updates the alarm, saves to preferences,
 * then reschedules all alarms. Tapping a row passes runOnContext a 100 ms sleep and a task that
 * reports the alarm to onAlarmChanged.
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

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.moonphasecalendar.R;

import ads.AppUtils;

import app.almanac.EventProvider;
import app.almanac.EventStore;
import app.almanac.MoonEvent;

import java.util.ArrayList;
import java.util.Collections;

public class MoonAlarmAdapter extends RecyclerView.Adapter {
    private final long groupKey;
    private final Context context;
    /**
     * Starts empty, so the count is zero until a load succeeds. Only setAlarms reassigns it,
     * always with a whole new list.
     */
    private ArrayList<MoonEvent> alarms = new ArrayList<>();
    private final MoonAlarmListener listener;

    static class MoonAlarmHolder extends RecyclerView.ViewHolder {
        View root;
        TextView labelText;
        TextView descriptionText;
        TextView line1Text;
        TextView line2Text;
        TextView footerText;
        SwitchCompat activeSwitch;
        ImageView image;

        MoonAlarmHolder(View view) {
            super(view);

            root = view;

            labelText = view.findViewById(R.id.labelText);
            descriptionText = view.findViewById(R.id.descriptionText);
            line1Text = view.findViewById(R.id.line1);
            line2Text = view.findViewById(R.id.line2);
            footerText = view.findViewById(R.id.footerText);
            activeSwitch = view.findViewById(R.id.activeSwitch);
            image = view.findViewById(R.id.image);

        }

    }

    public MoonAlarmAdapter(Context context, long groupKey, EventStore.Callback callback, MoonAlarmListener listener) {
        this.groupKey = groupKey;
        this.context = context;
        this.listener = listener;

        // Rows appear only after this load reports success. On failure the list stays empty, but
        // the callback still receives false.
        EventStore.loadFromPrefs(context, result -> onAlarmsLoaded(callback, result));
    }

    private void onAlarmsLoaded(final EventStore.Callback callback, final boolean result) {
        if (result) reloadAlarms();
        // The callback runs whatever the result. When the result is true, reloadAlarms has already
        // been called.
        callback.onResult(result);

    }

    private void notifyAlarmChanged(final MoonEvent item) {
        listener.onAlarmChanged(item);
    }

    private void onItemClick(MoonEvent item, View v) {
        AppUtils.runOnContext(context, () -> {
            SystemClock.sleep(100);
        }, () -> {
            notifyAlarmChanged(item);
        });
    }

    private void onSwitchSynced(final boolean result) {
        // Rescheduling runs whatever the save reported, and its own result is not used.
        EventStore.rescheduleAll(context, res-> {

        });

    }

    private void onSwitchChanged(MoonEvent item, CompoundButton button, boolean checked) {
        // item is the same object that loadAlarms copied by reference from
        // EventStore.eventsByGroup, so setActive changes the stored event before the save.
        item.setActive(checked);
        EventStore.saveToPrefs(context, this::onSwitchSynced);

    }

    private void loadAlarms(ArrayList<MoonEvent> alarms) {
        ArrayList<MoonEvent> loaded = EventStore.eventsByGroup.get(groupKey);
        // A group with no entry leaves the list empty, so no rows are shown.
        if (loaded != null) {
            // Sorts the shared group list in place, in the reverse of MoonEvent's natural order,
            // then copies the references. For example, a<b<c is shown as c, b, a.
            Collections.sort(loaded, Collections.reverseOrder());
            alarms.addAll(loaded);
        }

    }

    private void setAlarms(final ArrayList<MoonEvent> alarms) {
        this.alarms = alarms;
        // Every row is redrawn, because the new list may differ from the old one in both size and
        // order.
        notifyDataSetChanged();

    }


    @Override
    public int getItemCount() {
        int result = 0;
        try {
            if (alarms != null) {
                result = alarms.size();

            }

            return result;

        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;

        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindAlarm((MoonAlarmHolder)viewHolder, i);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

    }

    public void bindAlarm(MoonAlarmHolder holder, final int pos) {
        // The position that the bind is for; the holder's own may be unknown while updates wait.
        if (alarms != null) {
            final MoonEvent item = alarms.get(pos);
            // A recycled row still holds the listener of the alarm it showed before.
            holder.activeSwitch.setOnCheckedChangeListener(null);
            Log.d("demoCodeLog", "DEV64: Adapter data: " + item.getJson().toString());
            EventProvider provider = MoonEvent.createEvent(context, item);
            if (provider != null) {
                provider.updateAlert();
                holder.labelText.setText(provider.getTitle());
                holder.descriptionText.setText(provider.getDescription());
                holder.line1Text.setText(provider.getSummary());
                holder.line2Text.setText(provider.getSubtitle());
                holder.footerText.setText(provider.getTag());
                provider.setIcon(holder.image);
                // This runs while the switch has no listener, so showing the stored state is not
                // taken as a user toggle that would save.
                holder.activeSwitch.setChecked(item.isActive());

            } else {
                // With no provider, every text shows a dash and the switch is unchecked, so no
                // text from a previously shown alarm remains.
                holder.labelText.setText("-");
                holder.descriptionText.setText("-");
                holder.line1Text.setText("-");
                holder.line2Text.setText("-");
                holder.footerText.setText("-");
                holder.activeSwitch.setChecked(false);
            }

            holder.root.setOnClickListener(v -> onItemClick(item, v));
            // The listener is attached last, after the switch already shows the alarm's state.
            holder.activeSwitch.setOnCheckedChangeListener((button, checked) -> onSwitchChanged(item, button, checked));

        }

    }

    public interface MoonAlarmListener {
        void onAlarmChanged(MoonEvent alarm);
    }

    @Override
    public MoonAlarmHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView but leaves adding the view to it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_moon_alarm, viewGroup, false);
        return new MoonAlarmHolder(view);
    }

    public void reloadAlarms() {
        final ArrayList<MoonEvent> loaded = new ArrayList<>();

        // loaded is filled by the first task and swapped in by the second, so the shown list is only
        // ever replaced whole.
        AppUtils.runOnContext(context, () -> {
            loadAlarms(loaded);

        }, () -> {
            setAlarms(loaded);

        });

    }

}
