package com.google.ads.consent;

/** Stand-in for the older consent SDK, which can't be had here. */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
