/*
 * Gives empty defaults for both consent-info listener callbacks, so a subclass only has to supply
 * initConsent to start its own consent flow.
 */
package consent;

import android.content.Context;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;

public abstract class BaseConsentListener
        implements ConsentInfoUpdateListener
{

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus){}

    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {}

    public abstract void initConsent(Context context);

}
