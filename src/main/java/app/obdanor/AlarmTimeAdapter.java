/*
 * Shows a list of event times, one label per row, each written as a date and time and drawn struck
 * through and faded when the time's active flag is off. onCreateViewHolder inflates a row into a
 * TimeHolder, and onBindViewHolder hands it to bindTime. bindTime fills the label and attaches
 * click and long-click listeners that pass the row position through clickTime and longClickTime to
 * the position handlers. The list given to the constructor is kept by reference, so the item count
 * follows that same list.
 */
package app.obdanor;

import android.content.Context;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.moonphasecalendar.R;

import java.util.ArrayList;
import java.util.Formatter;

import app.almanac.MoonEvent;

public class AlarmTimeAdapter extends RecyclerView.Adapter {

    static class TimeHolder extends RecyclerView.ViewHolder {
        View root;
        TextView label;

        TimeHolder(View view) {
            super(view);

            root = view;

            label = view.findViewById(R.id.label);

        }
        
    }
    
    /**
     * The list being shown. It is never null, because a null argument is replaced with an empty
     * list.
     */
    private final ArrayList<MoonEvent.EventTime> times;

    public AlarmTimeAdapter(ArrayList<MoonEvent.EventTime> times) {
        if (times != null) {
            this.times = times;

        } else {
            this.times = new ArrayList<>();

        }

    }
    
    private void onTimeClick(int pos) {

    }
    
    private void onTimeLongClick(int pos) {

    }
    
    private void clickTime(int pos, View view) {
        onTimeClick(pos);

    }

    /**
     * Returning true marks the long click as handled, so the view does not also fire a plain click
     * for it.
     */
    private boolean longClickTime(int pos, View view) {
        onTimeLongClick(pos);
        return true;
        
    }

    public void bindTime(TimeHolder holder, final int pos) {
        Context ctx = holder.root.getContext();
        // If the position is past the end, the label is left as it was.
        if (pos < times.size()) {
            MoonEvent.EventTime item = times.get(pos);
            TextView label = holder.label;
            
            // item.time is in seconds, and multiplying by SECOND_IN_MILLIS turns it into
            // milliseconds, so 1,000 becomes 1,000,000. Start and end are the same, so a single
            // moment is shown with weekday, date, abbreviated month, year and time, not a range.
            label.setText(DateUtils.formatDateRange(ctx, new Formatter(), item.time * DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS * item.time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH, null).toString());
            
            // Both branches set the strike flag and the colour, because a recycled label may still
            // carry the other state from the row it showed before.
            if (!item.isActiveFlag) {
                label.setPaintFlags(label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                label.setTextColor(ContextCompat.getColor(ctx, R.color.colorTextLightFade2));
                
            } else {
                // AND with the complement clears only the strike bit and keeps every other paint
                // flag the label has.
                label.setPaintFlags(label.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                label.setTextColor(ContextCompat.getColor(ctx, R.color.colorModerate));
                
            }

        }
        
        // Listeners are attached even when the position was out of range.
        holder.root.setOnClickListener(v -> clickTime(pos, v));
        holder.root.setOnLongClickListener(v -> longClickTime(pos, v));

    }
    
    @Override
    public int getItemCount() {
        return times.size();
        
    }

    @Override
    public long getItemId(int pos) {
        // Each id equals its position, so a row's id follows its place in the list and not the
        // time it shows.
        return pos;
        
    }
    
    @Override
    public TimeHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.spinner_alarm_time, viewGroup, false);
        return new TimeHolder(view);
        
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder creates only TimeHolder instances.
        bindTime((TimeHolder)viewHolder, i);
        
    }
    
}
