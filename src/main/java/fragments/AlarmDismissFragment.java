package fragments;

/**
 * The stop page on the other side of the alarm's info page, the same as AlarmStopFragment.
 */
public class AlarmDismissFragment extends AlarmStopFragment {
}
