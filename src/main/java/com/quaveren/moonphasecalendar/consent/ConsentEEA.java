/*
 * Gates the consent library on the device's store type. The constructor detects the store and,
 * only for GMS, builds a ConsentManager kept in a static field. The static getters return false
 * until some instance has been built on a GMS device, and otherwise ask ConsentManager directly.
 * showConsent starts the consent flow only when a manager exists.
 */
package com.quaveren.moonphasecalendar.consent;

import android.content.Context;
import android.util.Log;

import ads.StoreDetector;

import consent.BaseConsentListener;
import consent.ConsentCallback;
import consent.ConsentManager;

public class ConsentEEA {

    /**
     * Overwritten by each construction; if detection throws, the value from the previous
     * construction stays.
     */
    private static StoreDetector.StoreType storeType= StoreDetector.StoreType.GMS;

    private static final String TAG = "quaveRenCodeCEEA";
    /**
     * Static, so one manager is shared by every instance and by the static getters.
     */
    private static BaseConsentListener consentManager = null;

    public ConsentEEA(Context context, ConsentCallback listener) {
        try {
            storeType= StoreDetector.detectStore(context);
            if (storeType == StoreDetector.StoreType.GMS) {
                consentManager = new ConsentManager(context, listener);
            }
        } catch (Exception e) {
            Log.e(TAG, "CEEA 50: " + e.getMessage());
        }
    }

    public static boolean getEEA(Context context) {
        if (consentManager == null || storeType!= StoreDetector.StoreType.GMS) return false;
        return ConsentManager.isGdprRequired(context);
    }

    public static boolean getNPA(Context context) {
        if (consentManager == null || storeType!= StoreDetector.StoreType.GMS) return false;
        return ConsentManager.isNonPersonalized(context);
    }

    public void showConsent(Context context) {
        if(consentManager!=null) consentManager.initConsent(context);
    }

}
