package consentsdk;

import android.app.Activity;

/** Stand-in for the consent SDK, which can't be had here: a loaded consent form. */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(ConsentFormError error);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
