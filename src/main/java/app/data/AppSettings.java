/*
 * Reads and writes the app's settings in the default SharedPreferences through typed put and get
 * helpers, with reads falling back to false, 0, 0L or an empty string when a key is absent.
 * Coordinates are stored as text and parsed back. Each notification switch is combined with a
 * NotificationHelper channel check, and the refresh setting is an index turned into milliseconds.
 * applyLocale and getLocale map the stored language code to a position in
 * ConfigurationFragment.languageCodes, where position 0 means the system locale. applyLocale
 * pushes the chosen locale into the JVM defaults and the resources configuration. The flags
 * polishLocale and localeApplied and the search service address live only in memory for the life
 * of the process.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.quaveren.moonphasecalendar.NotificationHelper;

import java.util.Locale;
import java.util.Random;

import alarm.ui.ConfigurationFragment;

public abstract class AppSettings {

    /**
     * Starts as true, so normalizePolishChars replaces characters until initPolishFlag has checked
     * the default locale.
     */
    private static boolean polishLocale = true;

    /**
     * Each pass through the first branch of applyLocale sets this from its force argument. While
     * it is true, later calls take that branch even without force and with language index 0.
     */
    private static boolean localeApplied = false;

    /**
     * Base address of the location search service, to which SearchApi, AvailabilityChecker and
     * CityLookup append their script names. Runs and tests here point it at a local server.
     */
    private static String searchServiceUrl = "https://moonservice.example/cgi-bin/";

    public static String getSearchServiceUrl() {
        return searchServiceUrl;
    }

    /**
     * Changes only the in-memory value and writes nothing to preferences, so a new process starts
     * again from the field's initial address.
     */
    public static void setSearchServiceUrl(String url) {
        searchServiceUrl = url;
    }

    /**
     * Returns 0 when the key is absent. The catch also yields 0 when the key holds a value of
     * another type, which makes getInt throw.
     */
    public static int getDistanceUnit(Context context) {
        int unit;
        try {
            unit = getIntPref(context, "ConfigurationDistanceUnit");
        } catch (Exception e) {
            unit = 0;
        }
        return unit;
    }

    /**
     * Returns an empty string when the key is absent or holds a value that is not a string.
     */
    public static String getLanguage(Context context) {
        String lang;
        try {
            lang = getStringPref(context, "ConfigurationLanguage");
        } catch (Exception e) {
            lang = "";
        }
        return lang;
    }

    /**
     * Returns the position of the first code equal to the stored language, or 0 when none matches,
     * including when no language is stored. With codes {"a", "en", "pl"}, a stored "pl" gives 2
     * and a stored "xx" gives 0.
     */
    public static int indexOfLanguage(Context context, String[] languageCodes) {
        String lang = getLanguage(context);
        int index = 0;
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(lang)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The latitude is kept as text. An absent key reads as an empty string, which parseDouble
     * rejects, so the result is 0; a stored "52.23" reads back as 52.23.
     */
    public static double getLatitude(Context context) {
        double lat;

        try {
            String latitude = getStringPref(context, "LocationLatitude");
            lat = Double.parseDouble(latitude);
        } catch (Exception e) {
            lat = 0;
        }
        return lat;
    }

    public static String getLocationName(Context context) {
        String locname;
        try {
            locname = getStringPref(context, "LocationName");
        } catch (Exception e) {
            locname = "";
        }
        return locname;
    }

    /**
     * Works like getLatitude: absent or unparsable text yields 0.
     */
    public static double getLongitude(Context context) {
        double lon;
        try {

            String longitude = getStringPref(context, "LocationLongitude");
            lon = Double.parseDouble(longitude);
        } catch (Exception e) {
            lon = 0;
        }
        return lon;
    }

    /**
     * Maps ź to z and Ź to Z only while polishLocale is true; every other character passes through
     * unchanged.
     */
    public static String normalizePolishChars(String input) {
        if (polishLocale) {
            return input.replace('\u017a', 'z')
                    .replace('\u0179', 'Z');
        }
        return input;
    }

    public static void setDistanceUnit(Context context, int unit) {
        putIntPref(context, "ConfigurationDistanceUnit", unit);
    }

    /**
     * The value is stored through string concatenation, so 52.23 becomes "52.23" for getLatitude
     * to parse back.
     */
    public static void setLatitude(Context context, double lat) {
        putStringPref(context, "LocationLatitude", lat + "");
    }

    public static void setLocationName(Context context, String locationName) {
        putStringPref(context, "LocationName", locationName);
    }

    public static void setLongitude(Context context, double lon) {
        putStringPref(context, "LocationLongitude", lon + "");
    }

    public static void setAlarmClockList(Context context, String alarmClockList) {
        putStringPref(context, "ConfigurationAlarmClockList", alarmClockList);
    }

    /**
     * Encodes the flag as a random number: active stores 0, 1 or 2, and inactive stores 10, 11 or
     * 12. isVisActive tells them apart with its below-3 test.
     */
    public static void setVisActive(Context context, boolean active) {
        Random random = new Random();
        int offset = random.nextInt(3);
        if (!active) {
            offset += 10;
        }
        putIntPref(context, "ConfVisActive", offset);
    }

    /**
     * The consent count and epoch are stored as plain longs, and their getters return 0 before the
     * first write.
     */
    public static void setCountLastConsent(Context context, long count) {
        putLongPref(context, "ConfCountLastConsent", count);
    }

    public static void setDoNotShowAgainNotification(Context context, boolean doNotShow) {
        putBooleanPref(context, "ConfDoNotShowAgainNotification", doNotShow);
    }

    public static void setEpochLastConsent(Context context, long epoch) {
        putLongPref(context, "ConfEpochLastConsent", epoch);
    }

    /**
     * Returns an empty string when no list has been stored.
     */
    public static String getAlarmClockList(Context context) {
        return getStringPref(context, "ConfigurationAlarmClockList");
    }

    public static void setFirstDay(Context context, int firstDay) {
        putIntPref(context, "ConfigurationFirstDay", firstDay);
    }

    /**
     * An absent key reads as 0, so the flag counts as active until setVisActive(false) stores a
     * value of 10 or more.
     */
    public static boolean isVisActive(Context context) {
        int offset = getIntPref(context, "ConfVisActive");
        return offset < 3;
    }

    public static void setLanguage(Context context, String language) {
        putStringPref(context, "ConfigurationLanguage", language);
    }

    public static long getCountLastConsent(Context context) {
        return getLongPref(context, "ConfCountLastConsent");
    }

    /**
     * The notification timestamps are stored as longs, and the matching getters return 0 when none
     * has been stored.
     */
    public static void setNotificationALARMLast(Context context, long epoch) {
        putLongPref(context, "ConfigurationNotificationALARMLast", epoch);
    }

    public static boolean isDoNotShowAgainNotification(Context context) {
        return getBooleanPref(context, "ConfDoNotShowAgainNotification");
    }

    public static void setNotificationALARMFirstQLast(Context context, long epoch) {
        putLongPref(context, "ConfigurationNotificationALARMFirstQLast", epoch);
    }

    public static long getEpochLastConsent(Context context) {
        return getLongPref(context, "ConfEpochLastConsent");
    }

    public static void setNotificationALARMFullLast(Context context, long epoch) {
        putLongPref(context, "ConfigurationNotificationALARMFullLast", epoch);
    }

    /**
     * Reads the stored number, then always writes 1. The first call on fresh preferences returns
     * 0, and every later call returns 1 unless another writer changes the key.
     */
    public static int consumeConfVersion(Context context) {
        int version = getIntPref(context, "ConfVersionNumber");
        putIntPref(context, "ConfVersionNumber", 1);
        return version;
    }

    public static int getFirstDay(Context context) {
        return getIntPref(context, "ConfigurationFirstDay");
    }

    public static void setNotificationALARMLastQLast(Context context, long epoch) {
        putLongPref(context, "ConfigurationNotificationALARMLastQLast", epoch);
    }

    public static int getZodiac(Context context) {
        return getIntPref(context, "ConfigurationZodiac");
    }

    public static long getNotificationALARMLast(Context context) {
        return getLongPref(context, "ConfigurationNotificationALARMLast");
    }

    public static void setLatitudeGeo(Context context, double lat) {
        putStringPref(context, "LocationLatitudeGeo", lat + "");
    }

    public static void setTypeface(Context context, boolean enabled) {
        putBooleanPref(context, "ConfigurationTypeface", enabled);
    }

    public static long getNotificationALARMFirstQLast(Context context) {
        return getLongPref(context, "ConfigurationNotificationALARMFirstQLast");
    }

    /**
     * Does nothing when activity is null or no view has focus, because the window token comes from
     * the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null && imm != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * True for any stored value, because only the presence of the key is checked.
     */
    private static boolean hasLanguageSet(Context context) {
        return hasPreference(context, "ConfigurationLanguage");
    }

    /**
     * Applies the stored language to the JVM default locale and to the context's resources. The
     * first branch runs when force is set, when an earlier pass set localeApplied, or when a
     * language other than index 0 is selected. Otherwise the system locale is applied, but only if
     * a language key exists; without one an error is logged and nothing changes. Any exception is
     * printed and swallowed, which leaves the previous locale in place.
     */
    public static void applyLocale(Context context, boolean force) {
        try {
            String[] languageCodes = ConfigurationFragment.languageCodes;
            int indexOfSelectedLanguage = indexOfLanguage(context, languageCodes);
            Locale locale;
            // Example: with force false, localeApplied false and a stored "pl" at index 2, the
            // call enters here. The same call with a stored language at index 0 falls through to
            // the system-locale path below.
            if ((force || localeApplied || (indexOfSelectedLanguage != 0))) {
                Resources resources = context.getResources();
                Configuration config = new Configuration(resources.getConfiguration());
                // For the system choice, the copied configuration is reset to defaults before its
                // locale is set, which drops the other values copied from the current resources.
                if (indexOfSelectedLanguage == 0) {
                    config.setToDefaults();
                }

                if (indexOfSelectedLanguage == 0) {
                    locale = getSystemLocale();
                } else {
                    // Only the language is set here, whereas getLocale also fills the country from
                    // the same code.
                    locale = new Locale(languageCodes[indexOfSelectedLanguage]);
                }

                int sdkInt = Build.VERSION.SDK_INT;

                config.setLocale(locale);
                config.locale = locale;
                // An unforced pass clears the flag, so later calls with index 0 and no force go
                // back to the lower path.
                localeApplied = force;

                // Replaces the process-wide default locale that Locale.getDefault returns, which
                // initPolishFlag reads.
                Locale.setDefault(locale);
                if (sdkInt >= Build.VERSION_CODES.N) {
                    Locale.setDefault(Locale.Category.DISPLAY, locale);
                    Locale.setDefault(Locale.Category.FORMAT, locale);
                    context.createConfigurationContext(config);
                }

                // Updates the resources that the context holds, so strings loaded from them
                // afterwards use the new locale.
                resources.updateConfiguration(config, resources.getDisplayMetrics());
                return;
            }

            // Reached only with index 0, force false and localeApplied false.
            if (!hasLanguageSet(context)) {
                Log.e("quaveRenCodeMPref", "LANGUAGE NOT SET!!!");
                return;
            }

            // A stored language at index 0, either the first code or a code not in the list, gets
            // the system locale.
            locale = getSystemLocale();
            Locale.setDefault(locale);

            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.N) {
                Locale.setDefault(Locale.Category.DISPLAY, locale);
                Locale.setDefault(Locale.Category.FORMAT, locale);
            }

            Resources resources = context.getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            config.setToDefaults();
            config.setLocale(locale);
            // On Android N and later, the locale list is also replaced with a single entry, so
            // this configuration keeps no other preferred locales.
            if (sdkInt >= Build.VERSION_CODES.N) {
                NoOpCompat.noOp();
                config.setLocales(LocaleListFactory.toLocaleList(new Locale[]{locale}));
            }
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the device locale from the system resources rather than from a context, so overrides
     * made by applyLocale do not change it. On N and later, the first entry of the locale list is
     * used.
     */
    private static Locale getSystemLocale() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.N) {
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            return Resources.getSystem().getConfiguration().locale;
        }
    }

    /**
     * Returns the system locale for index 0 and on any exception, which is logged. For any other
     * index, both language and country come from the same code, so "de" yields language de and
     * country DE.
     */
    public static Locale getLocale(Context context) {
        try {
            String[] languageCodes = ConfigurationFragment.languageCodes;
            int indexOfSelectedLanguage = indexOfLanguage(context, languageCodes);

            // This lookup runs before the index-0 check, so an empty code array throws here and
            // ends in the catch.
            String languageSymbol = languageCodes[indexOfSelectedLanguage];
            if (indexOfSelectedLanguage == 0) {
                return getSystemLocale();
            } else {
                return new Locale(languageSymbol, languageSymbol);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeMPref", "MP423: " + e.getLocalizedMessage());
        }
        return getSystemLocale();
    }

    public static int getConfigurationRefresh(Context context) {
        return getIntPref(context, "ConfigurationRefresh");
    }

    public static void setNotificationALARM(Context context, boolean enabled) {
        putBooleanPref(context, "ConfigurationNotificationALARM", enabled);
    }

    public static long getNotificationALARMFullLast(Context context) {
        return getLongPref(context, "ConfigurationNotificationALARMFullLast");
    }

    public static boolean isTypefaceConfigured(Context context) {
        return getBooleanPref(context, "ConfigurationTypeface");
    }

    /**
     * Tests only whether the key exists in the default preferences, without reading its value or
     * type.
     */
    public static boolean hasPreference(Context context,  String preference) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPreferences.contains(preference);
    }

    public static long getNotificationALARMLastQLast(Context context) {
        return getLongPref(context, "ConfigurationNotificationALARMLastQLast");
    }

    /**
     * The Geo getters and setters keep a second location under separate keys from LocationName,
     * LocationLatitude and LocationLongitude, and parse or default the same way.
     */
    public static String getLocationNameGeo(Context context) {
        String locname;
        try {
            locname = getStringPref(context, "LocationNameGeo");
        } catch (Exception e) {
            locname = "";
        }
        return locname;
    }

    public static void setLocationNameGeo(Context context, String locationName) {
        putStringPref(context, "LocationNameGeo", locationName);
    }

    public static double getLatitudeGeo(Context context) {
        double lat;

        try {
            String latitude = getStringPref(context, "LocationLatitudeGeo");
            lat = Double.parseDouble(latitude);
        } catch (Exception e) {
            lat = 0;
        }
        return lat;
    }

    /**
     * Converts the stored refresh index to milliseconds. An absent key reads as index 0, which
     * gives one minute.
     */
    public static int getRefreshMillis(Context context) {
        int index = getConfigurationRefresh(context);
        return toRefreshMillis(index);
    }

    /**
     * Indexes 0 to 6 map to 1, 5, 15, 30 and 60 minutes, then 6 and 12 hours. Index 5 gives 6 × 60
     * × 60,000 = 21,600,000 ms.
     */
    private static int toRefreshMillis(int index) {
        int millis;
        switch (index) {

            case 0:
                millis = 60_000;
                break;

            case 1:
                millis = 5 * 60_000;
                break;

            case 2:
                millis = 15 * 60_000;
                break;

            case 3:
                millis = 30 * 60_000;
                break;

            case 4:
                millis = 60 * 60_000;
                break;

            case 5:
                millis = 6 * 60 * 60_000;
                break;

            case 6:
                millis = 12 * 60 * 60_000;
                break;

            // Any other index, negatives included, gives 900,001 ms, one millisecond more than the
            // 15-minute value of index 2.
            default:
                millis = 15 * 60_000 + 1;
                break;
        }
        return millis;
    }

    public static double getLongitudeGeo(Context context) {
        double lon;
        try {
            String longitude = getStringPref(context, "LocationLongitudeGeo");
            lon = Double.parseDouble(longitude);
        } catch (Exception e) {
            lon = 0;
        }
        return lon;
    }

    public static void setLongitudeGeo(Context context, double lon) {
        putStringPref(context, "LocationLongitudeGeo", lon + "");
    }

    public static void setAutoLocation(Context context, boolean auto) {
        putBooleanPref(context, "ConfAutoLocation", auto);
    }

    public static boolean isAutoLocation(Context context) {
        return getBooleanPref(context, "ConfAutoLocation");
    }

    public static void setNotificationALARMLastQ(Context context, boolean enabled) {
        putBooleanPref(context, "ConfigurationNotificationALARMLastQ", enabled);
    }

    public static void setNotificationBefore(Context context, int value) {
        putIntPref(context, "ConfigurationNotificationBefore", value);
    }

    public static int getNotificationBefore(Context context) {
        return getIntPref(context, "ConfigurationNotificationBefore");
    }

    public static void setNotificationStyle(Context context, int style) {
        putIntPref(context, "ConfigurationNotificationStyle", style);
    }

    public static int getNotificationStyle(Context context) {
        return getIntPref(context, "ConfigurationNotificationStyle");
    }

    public static void setNotificationALARMFirstQ(Context context, boolean enabled) {
        putBooleanPref(context, "ConfigurationNotificationALARMFirstQ", enabled);
    }

    public static void setNotificationInfo(Context context, boolean info) {
        putBooleanPref(context, "ConfigurationNotificationInfo", info);
    }

    public static void setNotificationALARMFull(Context context, boolean enabled) {
        putBooleanPref(context, "ConfigurationNotificationALARMFull", enabled);
    }

    /**
     * Each notification check is true only when the stored switch is on and the matching
     * NotificationHelper channel check passes. When the switch is absent or false, && skips the
     * channel check and the result is false.
     */
    public static boolean isNotificationALARMFull(Context context) {
        return getBooleanPref(context, "ConfigurationNotificationALARMFull") && NotificationHelper.isFullAlertChannelEnabled(context);
    }

    public static boolean isNotificationALARM(Context context) {
        return getBooleanPref(context, "ConfigurationNotificationALARM") && NotificationHelper.isAlertChannelEnabled(context);
    }

    public static boolean isNotificationInfo(Context context) {
        return getBooleanPref(context, "ConfigurationNotificationInfo") && NotificationHelper.isPermanentChannelEnabled(context);
    }

    public static void setZodiac(Context context, int zodiac) {
        putIntPref(context, "ConfigurationZodiac", zodiac);
    }

    public static boolean isNotificationALARMFirstQ(Context context) {
        return getBooleanPref(context, "ConfigurationNotificationALARMFirstQ") && NotificationHelper.isFirstChannelEnabled(context);
    }

    public static boolean isNotificationALARMLastQ(Context context) {
        return getBooleanPref(context, "ConfigurationNotificationALARMLastQ") && NotificationHelper.isLastAlertChannelEnabled(context);
    }

    /**
     * pos is the index that toRefreshMillis later converts; values outside 0 to 6 give the default
     * interval.
     */
    public static void setRefreshConfig(Context context, int pos) {
        putIntPref(context, "ConfigurationRefresh", pos);
    }

    /**
     * Reads Locale.getDefault, which applyLocale replaces, so calling this after applyLocale makes
     * the flag follow the chosen language. A default of pl_PL sets it to true; en_US sets it to
     * false.
     */
    public static void initPolishFlag() {
        Locale locale = Locale.getDefault();
        polishLocale = locale.toString().contains("pl");
    }

    /**
     * Every writer uses apply, which updates the in-memory preferences at once and writes to disk
     * in the background, so a following get sees the new value straight away.
     */
    public static void putBooleanPref(Context context, String pref, boolean val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(pref, val);
        editor.apply();
    }

    public static void putIntPref(Context context, String pref, int val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(pref, val);
        editor.apply();
    }

    public static void putLongPref(Context context, String pref,  long val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(pref, val);
        editor.apply();
    }

    public static void putStringPref(Context context, String pref, String val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(pref, val);
        editor.apply();
    }

    /**
     * The readers return false, 0, 0L or an empty string for an absent key. A key that holds
     * another type makes the SharedPreferences getter throw ClassCastException, which only the
     * callers wrapped in try catch.
     */
    public static boolean getBooleanPref(Context context, String pref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(pref, false);
    }

    public static int getIntPref(Context context, String pref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(pref, 0);
    }

    public static long getLongPref(Context context, String pref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(pref, 0);
    }

    public static String getStringPref(Context context, String pref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(pref, "");
    }
}
