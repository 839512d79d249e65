/*
 * Asks the search service for the city at a latitude and longitude and hands its name to the
 * callback on the context's thread. The coordinates are range-checked first, then posted as form
 * fields through NetworkService; the reply must hold a "result" object with a "city" string. Every
 * failure, from bad coordinates to a malformed reply, is only logged, so in those cases the
 * callback is not called at all.
 */
package com.quaveren.moonphasecalendar.services;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import ads.AppUtils;

import app.data.AppSettings;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Calls the corresponding service for lookup a city associated to each given geographical coordinate.
 */
public abstract class CityLookup {

    /**
     * Counts calls; lookupCity compares it with its own copy after enqueueing, to log when another
     * call has counted in between.
     */
    private static int requestCount = 0;

    public interface CityCallback {
        void onCity(String name);
    }

    public static void lookupCity(Context c, final double lat, final double lon, CityCallback callback) {
        try {
            requestCount++;
            int requestCountLocal = requestCount;
            // The bounds are inclusive: 90.0 passes and 90.5 throws, which the outer catch logs,
            // so nothing is sent.
            if (lat < -90.0D || lat > 90.0D)
                throw new IllegalArgumentException("latitude == " + lat);
            if (lon < -180.0D || lon > 180.0D)
                throw new IllegalArgumentException("longitude == " + lon);
            try {
                NetworkService service = new NetworkService();
                String keyComm = new String(Base64.decode("QWxwaGtEb2F3dzhzYTM", 0), Charset.defaultCharset());
                // The coordinates go out with seven decimals in US format, so 51.5 becomes
                // "51.5000000" whatever the device locale.
                service.enqueue(c, AppSettings.getSearchServiceUrl() + "rsearch.pl",
                        String.format(Locale.US, "lat=%.7f&lon=%.7f&key=%s", lat, lon,
                                "YOUR_KEY_PREFIX" + keyComm), (connectionSucceeded, jsonResult) -> {
                    try {
                        JSONObject root = new JSONObject(jsonResult).getJSONObject("result");
                        AppUtils.runOnContext(c, null, () -> {
                            try {
                                String city = root.getString("city");
                                callback.onCity(city);
                            } catch (Exception ex) {
                                AppUtils.logError(ex, "appCodeRG", "64");
                            }
                        });
                    } catch (Exception ex) {
                        AppUtils.logError(ex, "appCodeRG", "68");
                    }
                });
            } catch (Exception ex) {
                Log.e("appCodeRG", "Error connection msg: " + ex.getMessage());
                AppUtils.logError(ex, "appCodeRG", "74");
            }
            if (requestCountLocal != requestCount) {
                Log.e("appCodeRG", "Counter value: " + requestCount + " !=" + requestCountLocal);
            }
        } catch (Exception ex) {
            Log.e("appCodeRG", "Error msg:" + ex.getMessage());
        }
    }
}
