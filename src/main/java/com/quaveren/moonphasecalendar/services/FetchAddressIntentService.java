/*
 * IntentService that turns a Location from the start intent into an address string through
 * CityLookup and returns it via the ResultReceiver carried by the same intent. The lookup callback
 * goes through deliverAddress, which sends code 0 with the address or 1 with an error key, both
 * under RESULT_DATA_KEY. A missing location falls back to an empty Location, whose latitude and
 * longitude are 0.0.
 */
package com.quaveren.moonphasecalendar.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

public class FetchAddressIntentService extends IntentService {

    /**
     * Replaced on each handled intent; if the intent carried no receiver, send throws and
     * sendResult only logs it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("com.quaveren.moonphasecalendar");
    }

    private void sendResult(int resultCode, String result) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("com.quaveren.moonphasecalendar.RESULT_DATA_KEY", result);
            resultReceiver.send(resultCode, bundle);
        } catch (Exception ex) {
            Log.e("quaveRenCodeFAIS", "FAS41: " + ex.getLocalizedMessage());
        }
    }

    private void deliverAddress(String[] errorMessage, String addressFormatted) {

        // An empty address is a failure; the error key stays as set earlier or becomes
        // no_address_found.
        if(addressFormatted.isEmpty()) {
            if (errorMessage[0].isEmpty()) {
                errorMessage[0] = "no_address_found";
                Log.e("quaveRenCodeFAIS", errorMessage[0]);
            }
            // failure
            sendResult(1, errorMessage[0]);
        } else {
            // success
            sendResult(0, addressFormatted);
        }

    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(intent==null) return;

        try {

            // One-element array so the lookup callback can write the error key, since a lambda may
            // only capture effectively final locals.
            String[] errorMessage = new String[]{""};

            Location locationExtra =
                    intent.getParcelableExtra("com.quaveren.moonphasecalendar.LOCATION_DATA_EXTRA");
            resultReceiver = intent.getParcelableExtra("com.quaveren.moonphasecalendar.RECEIVER");
            final Location location = locationExtra == null ? new Location("app") : locationExtra;

            try {
                CityLookup.lookupCity(getApplicationContext(),
                        location.getLatitude(),
                        location.getLongitude(),
                        (String addressFormatted) -> deliverAddress(errorMessage, addressFormatted)
                );
            } catch (IllegalArgumentException exception) {
                // Catch invalid latitude or longitude values.
                errorMessage[0] = "invalid_lat_long_used";
                Log.e("quaveRenCodeFAIS", errorMessage[0] + ". " +
                        "Latitude = " + location.getLatitude() +
                        ", Longitude = " + location.getLongitude(), exception);
            }
        } catch (Exception ex) {
            Log.e("quaveRenCodeFAIS", "FAS98: " + ex.getLocalizedMessage());
        }
    }
}
