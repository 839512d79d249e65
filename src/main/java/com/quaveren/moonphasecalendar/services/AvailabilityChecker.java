/*
 * Reports through a callback whether the search service is available, caching the answer in static
 * fields for 60 seconds. Inside that window a call answers at once from the cached flag; otherwise
 * it stamps the time, posts a key field through NetworkService and reads the JSON "available"
 * field, where any value above zero means available. Failures report false and leave the cached
 * flag as it was.
 */
package com.quaveren.moonphasecalendar.services;

import android.content.Context;
import android.util.Base64;

import ads.AppUtils;

import app.data.AppSettings;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Checks whether the search service is available, at most once a minute.
 * Until a check has completed the service is reported available.
 */
public abstract class AvailabilityChecker {
    private static boolean available = true;
    private static long lastCheckTime = 0L;

    public interface AvailabilityCallback {
        void onResult(boolean available);
    }

    public static void checkAvailability(Context c, AvailabilityCallback callback) {
        try {
            long timeSeconds = System.currentTimeMillis() / 1000L;
            // The window is inclusive: after a check at 1000 s, calls up to 1060 s get the cached
            // flag and a call at 1061 s starts a new check.
            if (timeSeconds <= (lastCheckTime + 60L)) {
                callback.onResult(available);
                return;
            }
            // The time is stamped before the request, so calls made while the request is in flight
            // get the old flag instead of starting another check.
            lastCheckTime = timeSeconds;
            NetworkService service = new NetworkService();
            String cachedKey = new String(Base64.decode("QWxwaGF3dzg4OTlzYTMz", 0), Charset.forName("UTF-8")).trim();
            String token = String.format(Locale.US, "key=%s", "YOUR_KEY_PREFIX" + cachedKey);
            service.enqueue(c, AppSettings.getSearchServiceUrl() + "asearch.pl", token, (connectionSucceeded, jsonResult) -> {
                try {
                    JSONObject root = new JSONObject(jsonResult);
                    available = Integer.parseInt(root.getString("available")) > 0;
                    AppUtils.runOnContext(c, null, () -> callback.onResult(available));
                }
                catch(Exception ex){
                    AppUtils.logError(ex, "appCodePSS", "148");
                    callback.onResult(false);
                }
            });
        }
        catch (Exception ex) {
            AppUtils.logError(ex, "appCodePSS", "84");
            callback.onResult(false);
        }
    }
}
