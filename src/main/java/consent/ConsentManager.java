/*
 * Runs the UMP consent flow for an Activity, stores two flags through AppSettings (EEAKey and
 * NonPersonalizedKey), and reports the outcome to a ConsentCallback. The constructor requests a
 * consent-info update and registers this object as both listeners. On success it either loads the
 * form through requestConsent or, when no form is available, sets the flags from
 * IABTCF_gdprApplies. Static helpers read the IAB TCF strings from the default SharedPreferences
 * to decide whether ads, or personalized ads, are allowed. The form's dismissal returns through
 * onConsentStatus, which recomputes the flags before reporting.
 */
package consent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.data.AppSettings;

import ads.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager extends BaseConsentListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener, ConsentInformation.OnConsentInfoUpdateFailureListener {

    /**
     * Held weakly so this manager does not keep the Activity alive; get() returns null once the
     * Activity is collected, and the save helpers then skip their writes.
     */
    private WeakReference contextRef;
    /**
     * Set in the constructor before the update request is sent, so it is ready when the listener
     * callbacks read the consent status.
     */
    private ConsentInformation consentInformation;
    private ConsentCallback callback;

    /**
     * The context must be an Activity, because the cast in the request fails otherwise; the catch
     * then sets both flags and reports false.
     */
    public ConsentManager(Context context, ConsentCallback callback) {
        try {
            this.contextRef = new WeakReference(context);
            this.callback = callback;

            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            consentInformation = UserMessagingPlatform.getConsentInformation(context);

            // Passing this twice routes both the success result and the failure result to the
            // listener methods of this class.
            consentInformation.requestConsentInfoUpdate(
                    (Activity) context,
                    params,
                    this,
                    this
            );
        } catch (Exception ex) {
            Log.e("quaveRenCodeCPUMPEEA", "CPUMPEEA 50: " + ex.getMessage());
            AppUtils.logError(ex, "quaveRenCodeCPUMPEEA", "500");
            // Fallback used on several paths: inside a GDPR region both flags are set true (EEA,
            // non-personalized), and elsewhere both are set false.
            if (gdprApplies(context)) {
                saveEeaFlag(true);
                saveNonPersonalizedFlag(true);
            } else {
                saveEeaFlag(false);
                saveNonPersonalizedFlag(false);
            }
            notifyConsentResult(false);
        }
    }

    public static boolean isGdprRequired(Context context) {
        return gdprApplies(context);
    }

    public static boolean isNonPersonalized(Context context) {
        return AppSettings.getBooleanPref(context, "NonPersonalizedKey");
    }

    /**
     * Positions are 1-based, so i reads character i-1: for "1011", i=3 reads '1' and gives true,
     * while i=5 is past the length and gives false; a null or empty string gives false.
     */
    private static boolean hasConsentAt(String consentString, int i) {
        if (consentString == null) return false;
        else return consentString.length() >= i && consentString.charAt(i - 1) == '1';
    }

    /**
     * Needs a '1' at every listed purpose in purposeConsents and only then returns vendorConsent;
     * an empty list returns vendorConsent alone.
     */
    private static boolean hasAllPurposeConsents(List<Integer> purposes, String purposeConsents, boolean vendorConsent) {
        for (int p : purposes) {
            if (!hasConsentAt(purposeConsents, p)) {
                Log.e("quaveRenCodeCPUMPEEA", "hasConsentFor: denied for purpose #" + p);
                return false;
            }
        }
        return vendorConsent;
    }

    /**
     * A purpose passes if its legitimate-interest bit is set together with vendorInterest, or its
     * consent bit together with vendorConsent; one failing purpose gives false, and an empty list
     * gives true.
     */
    private static boolean hasAllConsentOrInterest(List<Integer> purposes, String purposeConsents, String purposeInterests, boolean vendorConsent, boolean vendorInterest) {
        for (int i : purposes) {
            boolean hasInterest = hasConsentAt(purposeInterests, i) && vendorInterest;
            boolean hasConsent = hasConsentAt(purposeConsents, i) && vendorConsent;
            if (!hasInterest && !hasConsent) {
                Log.e("quaveRenCodeCPUMPEEA", "hasConsentOrLegitimateInterestFor: denied for #" + i);
                return false;
            }
        }
        return true;
    }

    /**
     * Purpose 1 needs consent plus vendor consent, and purposes 2, 7, 9 and 10 need consent or
     * legitimate interest. A missing key reads as "", so with no stored TCF data the result is
     * false.
     */
    public static boolean canShowAds(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String purposeConsentString = pref.getString("IABTCF_PurposeConsents", "");
        String vendorConsentString = pref.getString("IABTCF_VendorConsents", "");
        String vendorInterestString = pref.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeInterestString = pref.getString("IABTCF_PurposeLegitimateInterests", "");

        // Each TCF string is logged through AppUtils.logError, wrapped in a new Exception.
        AppUtils.logError(
                new Exception(
                        "\nIABTCF_PurposeConsents: " + purposeConsentString + "\n"),
                "quaveRenCodeCPUMPEEA", "184");
        AppUtils.logError(
                new Exception(
                        "\nIABTCF_VendorConsents: " + vendorConsentString + "\n"),
                "quaveRenCodeCPUMPEEA", "185");
        AppUtils.logError(
                new Exception(
                        "\nIABTCF_VendorLegitimateInterests: " + vendorInterestString + "\n"),
                "quaveRenCodeCPUMPEEA", "186");
        AppUtils.logError(
                new Exception(
                        "\nIABTCF_PurposeLegitimateInterests: " + purposeInterestString + "\n"),
                "quaveRenCodeCPUMPEEA", "187");

        // Vendor ID 755
        boolean hasGoogleVendorFromConsent = hasConsentAt(vendorConsentString, 755);
        boolean hasGoogleVendorFromInterest = hasConsentAt(vendorInterestString, 755);

        boolean vendorConsent = hasGoogleVendorFromConsent;
        boolean vendorInterest = hasGoogleVendorFromInterest;

        List<Integer> purposeConsents = new ArrayList<>();
        purposeConsents.add(1); // 1
        List<Integer> purposeInterests = new ArrayList<>();
        purposeInterests.add(2); // 2
        purposeInterests.add(7); // 7
        purposeInterests.add(9); // 9
        purposeInterests.add(10); // 10

        // Example: PurposeConsents "1" with vendor consent and PurposeLegitimateInterests
        // "0100001011" with vendor interest gives true, because purpose 1 passes by consent and
        // positions 2, 7, 9 and 10 pass by interest.
        boolean basePurposeConsentOk = hasAllPurposeConsents(purposeConsents, purposeConsentString, vendorConsent);
        return basePurposeConsentOk && hasAllConsentOrInterest(purposeInterests, purposeConsentString, purposeInterestString, vendorConsent, vendorInterest);
    }

    /**
     * True only when the stored IABTCF_gdprApplies int is 1; a missing key reads as 0 and gives
     * false.
     */
    public static boolean gdprApplies(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int gdprApplies = pref.getInt("IABTCF_gdprApplies", 0);

        AppUtils.logError(
                new Exception(
                        "\nIABTCF_gdprApplies: " + (gdprApplies == 1) + "\n"),"quaveRenCodeCPUMPEEA", "174");

        return gdprApplies == 1;
    }

    /**
     * Runs after the shown form is dismissed. Both flags are first computed from the TCF data,
     * then the status can override the non-personalized flag; each handled status reports true.
     */
    private void onConsentStatus(Context pContext, FormError consentError) {
        int status = consentInformation.getConsentStatus();

        saveEeaFlag(gdprApplies(pContext)); // EEA status

        boolean canShowPersonalized = canShowPersonalizedAds(pContext);
        saveNonPersonalizedFlag(!canShowPersonalized); // estado no personalizado

        // Notifica consentimiento actualizado via el callback
        if (status == 3) {
            // OBTAINED keeps the non-personalized flag computed from the TCF strings above.
            Log.e("quaveRenCodeCPUMPEEA", "ConsentInformation.ConsentStatus.OBTAINED " + status);
            notifyConsentResult(true);  // Notifica que se obtuvo consentimiento
            return;
        }

        // UNKNOWN and REQUIRED both force non-personalized ads, even when the TCF check passed.
        if (status == 0) {
            Log.e("quaveRenCodeCPUMPEEA", "ConsentInformation.ConsentStatus.UNKNOWN " + status);
            saveNonPersonalizedFlag(true);
            notifyConsentResult(true);
            return;
        }

        if (status == 2) {
            Log.e("quaveRenCodeCPUMPEEA", "ConsentInformation.ConsentStatus.REQUIRED " + status);
            saveNonPersonalizedFlag(true);
            notifyConsentResult(true);
            return;
        }

        if (status == 1) {
            // NOT_REQUIRED clears the non-personalized flag, whatever the TCF check returned.
            Log.e("quaveRenCodeCPUMPEEA", "ConsentInformation.ConsentStatus.NOT_REQUIRED " + status);
            saveNonPersonalizedFlag(false);
            notifyConsentResult(true);
        }
    }

    // Función que actualiza el flag "NonPersonalizedKey"
    private void saveNonPersonalizedFlag(boolean status) {
        Context context = (Context)contextRef.get();
        if (context != null) {
            AppSettings.putBooleanPref(context, "NonPersonalizedKey", status);
        }
    }

    // Función que actualiza el flag "EEAKey"
    private void saveEeaFlag(boolean status) {
        Context context = (Context)contextRef.get();
        if (context != null) {
            AppSettings.putBooleanPref(context, "EEAKey", status);
        }
    }

    // Implementación del callback en caso de éxito en la actualización de la información de consentimiento
    @Override
    public void onConsentInfoUpdateSuccess() {
        // When a form is available the flow continues in requestConsent without forcing; otherwise
        // the result is reported here with the GDPR fallback flags.
        if (consentInformation.isConsentFormAvailable()) {
            requestConsent(false); // Se solicita el formulario de consentimiento
        } else {
            Log.e("quaveRenCodeCPUMPEEA","Consent Form NOT Available");
            if (gdprApplies((Context)contextRef.get())) {
                saveEeaFlag(true);
                saveNonPersonalizedFlag(true);
            } else {
                saveEeaFlag(false);
                saveNonPersonalizedFlag(false);
            }
            notifyConsentResult(true);
        }
    }

    // Implementación del callback en caso de error en la actualización de la información de consentimiento
    @Override
    public void onConsentInfoUpdateFailure(FormError consentError) {
        AppUtils.logError(
                new Exception("onConsentInfoUpdateFailure: " + consentError),
                "quaveRenCodeCPUMPEEA", "80");

        // An update failure still reports true, after the flags are set from gdprApplies.
        Context context = (Context)contextRef.get();
        if (gdprApplies(context)) {
            saveEeaFlag(true);
            saveNonPersonalizedFlag(true);
        } else {
            saveEeaFlag(false);
            saveNonPersonalizedFlag(false);
        }
        notifyConsentResult(true);
    }

    // Inicializa el consentimiento de usuario
    @Override
    public void initConsent(Context context) {
        try {
            // The context argument is not used, because requestConsent reads the stored weak
            // reference. A caught exception sets both flags true and reports false.
            requestConsent(true);
        } catch (Exception ex) {
            Log.e("quaveRenCodeCPUMPEEA", "CPUMPEEA 50: " + ex.getMessage());
            AppUtils.logError(ex, "quaveRenCodeCPUMPEEA", "500");
            saveEeaFlag(true);  // Se activan EEA y no personalizados
            saveNonPersonalizedFlag(true);
            notifyConsentResult(false);
        }
    }

    // Determina si se pueden mostrar anuncios personalizados con base en la configuración de TCF
    public boolean canShowPersonalizedAds(Context context) {
        // Stricter than canShowAds: purposes 1, 3 and 4 all need consent plus vendor consent,
        // while 2, 7, 9 and 10 accept consent or legitimate interest.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", "");
        String vendorInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        boolean vendorConsent = hasConsentAt(vendorConsents, 755);
        boolean vendorInterest = hasConsentAt(vendorInterests, 755);

        // Propósitos de consentimiento
        List<Integer> purposeConsent = Arrays.asList(1, 3, 4); // 1, 3, 4

        // Propósitos con intereses legítimos
        List<Integer> purposeInterest = Arrays.asList(2, 7, 9, 10); // 2, 7, 9, 10

        return hasAllPurposeConsents(purposeConsent, purposeConsents, vendorConsent)
                && hasAllConsentOrInterest(purposeInterest, purposeConsents, purposeInterests, vendorConsent, vendorInterest);
    }

    // Función para solicitar el formulario de consentimiento
    public void requestConsent(boolean force) {
        try{
            Context context = (Context)contextRef.get();
            // While ads are not allowed, each call adds one to the stored count. When ads are
            // allowed, the epoch is set to now and the count to 0.
            if (!canShowAds(context)) {
                long epochLocalTime = System.currentTimeMillis();
                long countLastConsent = AppSettings.getCountLastConsent(context);
                countLastConsent++;
                AppSettings.setCountLastConsent(context, countLastConsent);
                Log.d("quaveRenCodeCPUMPEEA", "CountLastConsent:" + countLastConsent);
                long epochLastConsent = AppSettings.getEpochLastConsent(context);
                // Logs how many days the stored epoch lies beyond the seven-day window; the value
                // is negative while still inside it.
                Log.d("quaveRenCodeCPUMPEEA", "CountLastConsent time:" + ((epochLocalTime - epochLastConsent) - (7 * 1000 * 60 * 60 * 24)) / 60000.0 / 60.0 / 24.0);
                // 7 * 1000 * 60 * 60 * 24 is 604,800,000 ms (one week) and fits in an int.
                // Example: a stored count of 5 becomes 6 and, with an epoch eight days old, the
                // form is forced and epoch and count are reset.
                if (!canShowAds(context) && epochLocalTime - epochLastConsent > 7 * 1000 * 60 * 60 * 24) {
                    if (countLastConsent > 5) {
                        epochLastConsent = epochLocalTime;
                        force = true;
                        AppSettings.setEpochLastConsent(context, epochLastConsent);
                        AppSettings.setCountLastConsent(context, 0);
                    }
                }
            } else {
                long epochLastConsent = System.currentTimeMillis();
                AppSettings.setEpochLastConsent(context, epochLastConsent);
                AppSettings.setCountLastConsent(context, 0);
            }

            // Guarda el estado de EEA antes de mostrar el formulario de consentimiento
            saveEeaFlag(gdprApplies(context));

            // This copy exists because force may be reassigned above, and a lambda can only capture
            // an effectively final local.
            boolean forceShow = force;
            // Cargar el formulario de consentimiento
            UserMessagingPlatform.loadConsentForm(
                    context,
                    consentForm -> showConsentForm(forceShow, context, consentForm),
                    consentError -> {
                        // A load failure is logged and reported to the callback as false.
                        AppUtils.logError(
                                new Exception("onConsentFormLoadFailure: " + String.valueOf(consentError)),
                                "quaveRenCodeCPUMPEEA", "98");
                        notifyConsentResult(false);
                    });
        } catch (Exception e) {
            // Exceptions from the steps above are logged here and not rethrown.
            AppUtils.logError(e, "quaveRenCodeCPUMPEEA", "100");
        }
    }

    /**
     * Status 2 (required) always shows the form; status 3 (obtained) shows it only when forced.
     * Status 1 reports with personalized ads allowed, and any other case recomputes both flags
     * from the TCF strings.
     */
    private void showConsentForm(boolean force, Context context, ConsentForm consentForm) {
        int status = consentInformation.getConsentStatus();

        // Si el consentimiento es requerido, o si ya fue obtenido y el formulario debe forzarse a mostrar, muestra el formulario
        if (status == 2 || (force && status == 3)) {
            // show needs an Activity; on dismissal, control passes to onConsentStatus.
            consentForm.show((Activity) context, consentError -> onConsentStatus(context, consentError)
            );
        } else if (status == 1) {
            saveNonPersonalizedFlag(false);
            notifyConsentResult(true);
        } else {
            // Actualiza los valores de EEA y no personalizados
            saveEeaFlag(gdprApplies(context));
            saveNonPersonalizedFlag(!canShowPersonalizedAds(context));
            notifyConsentResult(true);
        }
    }

    private void notifyConsentResult(boolean success) {
        if (callback != null) {

            // Both checks run only for this log line, and only while the context lives.
            Context context = (Context) contextRef.get();
            if (context != null)
                Log.e("quaveRenCodeCPUMPEEA", "canShowAds: " + canShowAds(context) + "\ncanShowPersonalizedAds: " + canShowPersonalizedAds(context) + "\n");
            callback.onResult(success);
        }
    }
}
