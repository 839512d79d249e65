/*
 * Screen for earning a reward by watching an ad. Once the views are bound, it asks the view
 * controller for a rewarded ad; a true result refreshes the screen and a false one shows a toast.
 * refreshButtonState enables or dims the watch button from canWatchRewardedAd. It also shows when
 * the next reward is allowed: the stored "afterDelay2" time plus one day. onResume refreshes at
 * once and again after a five-second background callback.
 */
package alarm.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaveren.moonphasecalendar.R;

import app.data.AppSettings;

import ads.AppUtils;

import java.util.Locale;

/**
 * Rewarded-ad screen. The tab icons and the menu are shown again whenever it resumes.
 */
public class RemoveAdFragment extends BaseFragment {
    /**
     * Tag for this class's Log.e calls; the RAF codes in the messages tell the two catch blocks
     * apart.
     */
    public static String logTag = "sampleVendorCodeRAF";
    /**
     * These three view fields stay null until onViewCreated binds them.
     */
    private Button watchButton;
    private TextView timerText;
    private ProgressBar progressBar;


    // Asks the controller for a rewarded ad and handles the result.
    private void requestReward(Context ctx) {
        getViewController().showRewardedAd((rewardEarned) -> {
            onRewardChecked(ctx, rewardEarned);
        });
    }


    /**
     * A true result means an ad was found and shown, so the button state is recomputed; otherwise
     * the user gets a toast.
     */
    private void onRewardChecked(Context ctx, boolean foundRewardedAndShowed) {
        if (foundRewardedAndShowed) {
            refreshButtonState();
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.ad_rewarded_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void refreshButtonState() {
        // The outer catch logs any exception, such as a null view before onViewCreated, and leaves
        // the views as they were.
        try {
            if (getViewController().canWatchRewardedAd()) {
                watchButton.setEnabled(true);
                watchButton.setAlpha(1.0f);
                progressBar.setVisibility(View.INVISIBLE);
                timerText.setVisibility(View.INVISIBLE);
            } else {
                watchButton.setEnabled(false);
                // While another reward is not allowed, the button is disabled and drawn at 30%
                // opacity.
                watchButton.setAlpha(0.3f);
                progressBar.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.VISIBLE);
            }

            // The stored time is in milliseconds, and the next reward falls one day after it;
            // timeStr formats that later moment.
            long time = AppSettings.getLongPref(getContext(), "afterDelay2");
            String timeStr = DateUtils.formatDateTime(getContext(), time + DateUtils.DAY_IN_MILLIS,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            try  {
                // Show when the next reward can be requested, unless a day has already passed
                if (time <= (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)) {
                    timerText.setText("");
                } else {
                    // The progress bar is hidden in this branch even when the button is disabled.
                    // It therefore stays visible only while the button is disabled and the day has
                    // already passed.
                    progressBar.setVisibility(View.INVISIBLE);
                    // The string resource must hold a format specifier that takes timeStr.
                    timerText.setText(String.format(Locale.getDefault(), "" + getString(R.string.ad_rewarded_wait_until), timeStr));
                }
            } catch (Exception e) {
                Log.e(logTag, "RAF99: " + e.getMessage());
                // If formatting the message fails, the bare date and time are shown instead.
                if (timeStr != null) {
                    timerText.setText(timeStr);
                } else {
                    timerText.setText("");
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "RAF103: " + e.getMessage());
        }
    }


    @Override
    public void refresh() {
        super.refresh();
        refreshButtonState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remove_ad, container, false);
    }

    @Override
    public void onResume() {
        // The tab icons and menu are shown before super.onResume runs.
        getViewController().setTabIconsVisible(true);

        getViewController().setOptionsMenuVisible(true);

        refreshButtonState();
        super.onResume();

        // Refresh the button state again after five seconds
        AppUtils.runInBackground(getActivity(), () -> {
            // The refresh after 5000 ms picks up a reward state that changed after resume.
            SystemClock.sleep(5000);
        }, () -> {
            refreshButtonState();
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        if (context == null) {
            return;
        }

        watchButton = view.findViewById(R.id.watchButton);
        timerText = view.findViewById(R.id.timer);
        progressBar = view.findViewById(R.id.progress);

        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewController().watchRewardedAd();
            }
        });
        // Use the normal typeface for Polish locales
        TextView rewardedText1Widget = view.findViewById(R.id.rewardedText1);
        TextView rewardedText2Widget = view.findViewById(R.id.rewardedText2);
        // Locale.toString yields forms like "pl_PL". The substring test matches any locale string
        // containing "pl" or "PL", including another language paired with country PL.
        String locale = Locale.getDefault().toString();
        try {
            if (locale.contains("pl") || locale.contains("PL")) {
                rewardedText1Widget.setTypeface(null, Typeface.NORMAL);
                rewardedText2Widget.setTypeface(null, Typeface.NORMAL);
                timerText.setTypeface(null, Typeface.NORMAL);
            }
        } catch (Exception ex) {
            // If the typeface change throws, only the first text is retried.
            rewardedText1Widget.setTypeface(null, Typeface.NORMAL);
        }
        // Request the rewarded ad
        AppUtils.runInBackground(getActivity(), null, () -> {
            requestReward(context);
        });
    }

}
