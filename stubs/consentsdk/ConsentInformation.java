package consentsdk;

import android.app.Activity;

/**
 * Stand-in for the consent SDK, which can't be had here: the consent state. Status codes:
 * 0 unknown, 1 not required, 2 required, 3 obtained.
 */
public interface ConsentInformation {
    interface OnSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnFailureListener {
        void onConsentInfoUpdateFailure(ConsentFormError error);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequest request, OnSuccessListener onSuccess, OnFailureListener onFailure);

    int getConsentStatus();

    boolean isConsentFormAvailable();
}
