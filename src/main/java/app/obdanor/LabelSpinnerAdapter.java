/*
 * Feeds a fixed array of strings to a spinner, one spinner_label row per entry, and treats a null
 * array as no entries.
 */
package app.obdanor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaveren.moonphasecalendar.R;

/**
 * Spinner adapter showing text labels
 */
public class LabelSpinnerAdapter extends BaseAdapter {

    private final String[] labels;

    /**
     * Spinner adapter showing text labels
     *
     * @param labels labels to show, may be null
     */
    public LabelSpinnerAdapter(String[] labels) {
        super();
        this.labels = labels;
    }

    @Override
    public int getCount() {
        if (labels != null) {
            return labels.length;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        // Indexes at or past the end give null instead of throwing.
        if (labels != null && i < labels.length) {
            return labels[i];
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the item id, since the labels carry no ids.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;

        // A passed-in view is reused and only its text replaced; a row is inflated only when none
        // is given.
        if (view == null) {
            LayoutInflater li = LayoutInflater.from(viewGroup.getContext());
            v = li.inflate(R.layout.spinner_label, viewGroup, false);
        }

        TextView txt = v.findViewById(R.id.label);
        if (labels != null && i < labels.length) {
            txt.setText(labels[i]);
        }

        return v;
    }
}
