package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the User Messaging Platform consent SDK, which can't be had here. Updates always
 * succeed; the status is "required" until a form has been shown, and a shown form is dismissed at
 * once, without error, leaving the status "obtained". The status is kept in the app's preferences.
 */
public abstract class UserMessagingPlatform {
    private static final String PREFS = "ump";
    private static final String STATUS = "status";

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters request,
                    OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
                // The request and activity are ignored, unlike the SDK, whose update sends the
                // parameters and can call onFailure.
                if (!prefs(context).contains(STATUS)) prefs(context).edit().putInt(STATUS, 2).apply();
                new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
            }

            @Override
            public int getConsentStatus() {
                return prefs(context).getInt(STATUS, 0);
            }

            @Override
            public boolean isConsentFormAvailable() {
                // Fixed at true here, while the SDK reports whether the last update found a form.
                return true;
            }
        };
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        ConsentForm form = (activity, listener) -> {
            prefs(context).edit().putInt(STATUS, 3).apply();
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
        };
        new Handler(Looper.getMainLooper()).post(() -> onSuccess.onConsentFormLoadSuccess(form));
    }
}
