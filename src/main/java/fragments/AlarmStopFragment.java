/*
 * Builds its whole page in code as one centred TextView with no layout file, so the fragment keeps
 * no state and does no work of its own when shown.
 */
package fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quaveren.moonphasecalendar.R;

/**
 * A stop page of the ringing alarm's pager: AlarmActivity stops the alarm when the pager moves
 * onto it.
 */
public class AlarmStopFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView stop = new TextView(inflater.getContext());
        stop.setText(R.string.stop);
        // The one-argument setTextSize takes scaled pixels, so 32 follows the user's font scale.
        stop.setTextSize(32);
        stop.setTextColor(getResources().getColor(R.color.colorTextLight));
        stop.setGravity(Gravity.CENTER);
        return stop;
    }
}
