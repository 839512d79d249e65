/*
 * Tracks the device position for an activity through two sources at once: the platform
 * LocationManager with its network and GPS providers, and, when Google Play services is available,
 * the fused location provider. startLocationUpdates stops anything already running and registers
 * the LocationManager listener. If Play services is present, it then obtains the fused client
 * through fusedLocationStart and checks location settings; only if that check succeeds does
 * requestFusedUpdates ask for fused updates. Every accepted fix goes through saveLocation, which
 * writes the coordinates to AppSettings and notifies MainActivity. Entry points return early while
 * AppSettings auto location is on, and every activity passed in is cast to MainActivity.
 */
package ads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.quaveren.moonphasecalendar.MainActivity;
import com.quaveren.moonphasecalendar.R;

import app.data.AppSettings;

import java.util.Arrays;

/**
 * The flags fallback and gps are shared by the LocationManager listener and the fused callback.
 * factor and lastReqEpochMillis are static, so every instance sees the same values.
 */
public abstract class LocationTracker extends LocationActivityBase {


    /**
     * Passed to the fine-location permission request and matched in onRequestPermissionsResult.
     * The settings dialog uses its own code, 123.
     */
    private static final int requestCode = 111;
    /**
     * Minimum movement in metres between LocationManager updates. It matches the 300 m smallest
     * displacement in the fused requests.
     */
    private static final int distanceConst = 300;

    // Multiplies the update intervals; raised once a location has been saved
    private static int factor = 1;

    /**
     * Time of the last permission prompt. Starting at zero lets the first request through, and
     * later requests are throttled to one per five minutes.
     */
    private static long lastReqEpochMillis;

    private static final String TAG = "quaveRenCodeLMP";

    /**
     * Built lazily in requestFusedUpdates and set back to null in stopLocationUpdates, so each
     * restart builds a fresh callback.
     */
    private LocationCallback locationCallback;
    /**
     * Created once in fusedLocationStart and never cleared, so startLocationUpdates calls
     * fusedLocationStart only on its first run.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Set to true by stopLocationUpdates and cleared by startFallbackLocation. While it is true,
     * the listener unregisters itself on its next fix and returns without saving.
     */
    private boolean fallback = false;
    /**
     * Becomes true after the first GPS-provider fix. From then on, network fixes from the listener
     * and all fused results are no longer saved.
     */
    private boolean gps = false;
    /**
     * Gates the diagnostic logging only; nothing else depends on it.
     */
    private boolean debug = false;

    /**
     * One listener object is reused, so removeUpdates on it also cancels registrations made by
     * earlier runs.
     */
    private LocationListener locationListener;


    /**
     * The result is true only when the status equals SUCCESS. A null context returns false, and
     * any exception sets CANCELED, which also yields false.
     */
    private boolean isPlayServicesAvailable(Activity activity)
    {
        int status = -1;

        try {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            Context mContext = activity.getApplicationContext();
            if (mContext != null && availability != null)
                status = availability.isGooglePlayServicesAvailable(mContext);
            else
                return false;

        } catch (Exception e) { e.printStackTrace(); status = ConnectionResult.CANCELED; }

        return status ==ConnectionResult.SUCCESS;
    }



    /**
     * Asks the SettingsClient whether device settings satisfy the current request and starts fused
     * updates only on success. Failures are not handled here; promptLocationSettings handles the
     * resolvable case. The listener is bound to the activity, so it is dropped when the activity
     * stops.
     */
    private void checkLocationSettings(final Activity activity) {

        try {

            LocationRequest mLocationRequest = createLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            SettingsClient client = LocationServices.getSettingsClient(activity);

            Task task = client.checkLocationSettings(builder.build());
            if(task != null) {
                if (debug)
                    Log.e(TAG, "task != null");

                task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        requestFusedUpdates(activity);

                    }
                });
            }
        }catch (Exception e)
        {
            Log.e(TAG,"LM111: " + e.getLocalizedMessage());
        }
    }

    /**
     * Registers the shared listener on the network and GPS providers with intervals scaled by
     * factor. Missing permission leaves the listener built but unregistered.
     */
    private void startFallbackLocation(final Activity activity) {


        try {
            // Clearing fallback lets the listener registered below keep saving, because
            // stopLocationUpdates sets it just before this runs. Clearing gps lets network fixes
            // count again.
            fallback = false;
            gps = false;

            if (activity == null)
                return;

            final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);


            if(locationManager == null )
                return;

            if(debug)
                Log.e(TAG, "getLocationFromGPSFallback 0" );

            if (locationListener == null) {

                locationListener =
                        new LocationListener() {

                            @Override
                            public void onLocationChanged(Location location) {

                                try {

                                    if(debug)
                                        Log.e(TAG, "onLocationChanged");

                                    // Runs on the first fix before any save (factor still 1), or
                                    // after a stop. Example at factor 1: registered at 2000 ms,
                                    // the first fix re-registers at 5000 ms, then the save sets
                                    // factor to 5 and later fixes skip this block.
                                    if(fallback || factor < 5)
                                    {
                                        locationManager.removeUpdates(this);
                                        locationManager.removeUpdates(this);


                                        if (fallback)
                                            return;


                                        // Re-registration needs a location permission; without
                                        // one, the listener stays unregistered after the removal
                                        // above.
                                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                        {
                                            return;
                                        }

                                        // Each provider has its own try, so a device lacking the
                                        // network provider still gets GPS updates.
                                        try {
                                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, factor*5000, distanceConst, this);
                                        }catch (Exception e)
                                        {
                                            Log.e(TAG,"No network provider - location");
                                        }
                                        try {
                                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, factor*5000, distanceConst, this);
                                        }catch (Exception e)
                                        {
                                            Log.e(TAG,"No GPS provider - location");
                                        }
                                    }

                                    if(location == null)
                                        return;

                                    if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                                        gps = true;
                                    }

                                    // Before any GPS fix, fixes from every provider are saved;
                                    // after one, only GPS fixes are. Example sequence network,
                                    // GPS, network: the first two are saved and the third is
                                    // skipped.
                                    if (!gps || location.getProvider().equals(LocationManager.GPS_PROVIDER))
                                        saveLocation(activity, location);

                                    if (debug)
                                        Log.e(TAG, "Fallback Location changed: " + location.toString());


                                } catch (Exception e) {e.printStackTrace();}
                            }

                            @Override
                            public void onStatusChanged(String s, int i, Bundle bundle) {
                                if(debug)
                                    Log.e(TAG, "onStatusChanged "+ s + " s:" + i);
                            }

                            @Override
                            public void onProviderEnabled(String s) {
                                if(debug)
                                    Log.e(TAG, "onProviderEnabled "+ s);
                            }

                            @Override
                            public void onProviderDisabled(String s) {
                                if(debug)
                                    Log.e(TAG, "onProviderDisabled "+ s);
                            }
                        };
            }

            // Without permission nothing is registered. The permission prompt comes from
            // fusedLocationStart instead.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(debug)
                    Log.e(TAG, "checkSelfPermission ret");
            }else
            {

                if(debug)
                    Log.e(TAG, "getLocationFromGPSFallback 1" );

                try {
                    // Removing first keeps repeated calls from stacking registrations of the same
                    // listener.
                    if (locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                        locationManager.removeUpdates(locationListener);
                    }

                    // Checking getAllProviders avoids the exception requestLocationUpdates throws
                    // for an absent provider. The first interval is factor times 2000 ms: 2000 ms
                    // at factor 1 and 10000 ms at factor 5.
                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, factor*2000, distanceConst, locationListener);
                    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, factor*2000, distanceConst, locationListener);

                }catch (Exception exPr) {exPr.printStackTrace();}

            }

        }catch (Exception e)
        {
            Log.e(TAG,"LM392: " + e.getLocalizedMessage());
        }

    }

    /**
     * When the settings check fails with a resolvable error, opens the system dialog with request
     * code 123. onActivityResult then shows a message if the user declines. A failing intent send
     * is ignored.
     */
    private void promptLocationSettings(final Activity activity) {

        try {
            boolean autoLocation = AppSettings.isAutoLocation(activity);

            // With auto location on, device position is not used, so no dialog is shown.
            if(activity == null || autoLocation)
                return;

            // 102: balanced power accuracy
            LocationRequest locationRequest = LocationRequest.create()
                    .setInterval((10 * 2500))
                    .setFastestInterval((5 * 2000))
                    .setSmallestDisplacement(300)
                    .setPriority(102);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(activity);

            Task task = client.checkLocationSettings(builder.build());
            if(task != null) {

                task.addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        try {
                            if (e instanceof ResolvableApiException) {

                                ResolvableApiException resolvable = (ResolvableApiException) e;


                                try {
                                    resolvable.startResolutionForResult(activity, 123);
                                } catch (IntentSender.SendIntentException sendEx) { }
                            }
                        }catch (Exception exPr) { exPr.printStackTrace();}
                    }
                });
            }
        }catch (Exception e)
        {
            Log.e(TAG,"LM111: " + e.getLocalizedMessage());
        }
    }

    /**
     * Registers a callback that saves the most accurate fix of a batch and then removes itself.
     * Each request therefore yields at most one saved fused location.
     */
    private void requestFusedUpdates(final Activity activity)
    {
        try {



            if (locationCallback == null) {
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        try {

                            if (locationResult == null) {
                                if(debug)
                                    Log.e(TAG, "locationResult == null");
                            }
                            else {

                                if(debug)
                                    Log.e(TAG, "locationResult => locationResult");

                                // Keeps the fix with the smallest accuracy radius in metres. For
                                // radii of 50 and 20, the 20 m fix wins. Null entries are skipped;
                                // if every entry is null, bestLocation stays null and saveLocation
                                // returns without writing.
                                Location bestLocation = null;
                                for (Location loc : locationResult.getLocations()) {
                                    if (loc == null)
                                        continue;

                                    if (bestLocation == null || bestLocation.getAccuracy() > loc.getAccuracy()) {
                                        bestLocation = loc;
                                    }
                                }


                                // Once the LocationManager has delivered a GPS fix, fused results
                                // are neither saved nor removed here. Before that, updates are
                                // removed right after the first batch.
                                if (!gps) {
                                    saveLocation(activity, bestLocation);
                                    if (fusedLocationClient != null && locationCallback != null) {
                                        fusedLocationClient.removeLocationUpdates(locationCallback);
                                    }
                                }
                            }

                        }catch (Exception e){ e.printStackTrace();}

                    }
                };
            }

            // Requesting fused updates without either location permission would fail, so the
            // method returns quietly.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    &&  ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if(debug)
                Log.e(TAG, "locationRequest 1");

            // The client stays null until fusedLocationStart has created it. The main looper
            // delivers callbacks on the UI thread.
            if (fusedLocationClient != null && locationCallback != null)
                fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, Looper.getMainLooper());

        }catch (Exception e)
        {
            Log.e(TAG,"LM159: " + e.getLocalizedMessage());
        }
    }

    /**
     * Intervals scale with factor: factor 1 gives 5000 ms and a fastest interval of 2000 ms,
     * factor 5 gives 25000 and 10000 ms. If building throws, a default request is returned.
     */
    private LocationRequest createLocationRequest() {


        try {

            // 102: balanced power accuracy
            return LocationRequest.create()
                    .setInterval((factor * 5000))
                    .setFastestInterval((factor * 2000))
                    .setSmallestDisplacement(300)
                    .setPriority(102);

        }catch (Exception e) {e.printStackTrace();}

        return LocationRequest.create();
    }


    /**
     * Asks only for fine location, at most once every 300000 ms. The answer arrives in
     * onRequestPermissionsResult under code 111.
     */
    private void requestLocationPermission(final Activity activity)
    {
        try {

            long nowTime = System.currentTimeMillis();

            // Returning early keeps lastReqEpochMillis unchanged, so a throttled call does not
            // extend the wait.
            if (activity == null || nowTime - lastReqEpochMillis < 1000*60*5)
                return;

            lastReqEpochMillis = nowTime;

            try {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            }catch (Exception e){Log.e(TAG,"LM232: " + e.getLocalizedMessage());}
        }catch (Exception e) {e.printStackTrace();}
    }


    /**
     * Creates the fused client before the permission check, so it exists even when permission is
     * still missing. With permission, it saves the last known location at once and shows the
     * settings dialog if MainActivity reports location as off. A non-MainActivity ends in the
     * catch and is logged.
     */
    public void fusedLocationStart(final Activity activity)
    {

        try {

            if(activity == null || AppSettings.isAutoLocation(activity))
                return;

            if (fusedLocationClient == null)
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    &&  ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission(activity);
                return;
            }


            if(fusedLocationClient != null) {
                fusedLocationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location lastLocation) {

                        // getLastLocation may report null when no fix is cached, and then nothing
                        // is saved.
                        if (lastLocation != null)
                            saveLocation(activity, lastLocation);

                    }
                });
            }

            if(!((MainActivity)activity).isLocationEnabled())
                promptLocationSettings(activity);

        }catch (Exception e)
        {
            Log.e(TAG,"LM47 " + e.getLocalizedMessage());
        }


    }

    /**
     * Handles only the settings-dialog code 123. Any result other than RESULT_OK shows the
     * location-off message, and other codes are ignored.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode) {

        if(activity == null)
            return;

        switch (requestCode) {
            case 123:
                if (resultCode != Activity.RESULT_OK) {

                    try {
                        ((MainActivity)activity).showMessage(activity, activity.getString(R.string.location), activity.getString(R.string.location_off_message));
                    }
                    catch (Exception e){ Log.e(TAG,"LM327: "+e.getLocalizedMessage()); }


                }
                break;
            default:
                break;
        }
    }

    /**
     * For code 111, finds the fine-location entry in the result arrays. If granted, it starts
     * updates and returns; if denied, it turns auto location on, which makes the entry points
     * return early afterwards. When the arrays lack that entry, nothing changes.
     */
    public void onRequestPermissionsResult(Activity activity, int code, String[] permissions, int[] grantResults) {
        try {

            if(debug)
                Log.d(TAG, String.format("code: %d, permissions: %s, res: %s",
                        code, Arrays.toString(permissions), Arrays.toString(grantResults)));

            switch (code) {
                case requestCode:

                    for(int i=0;i<permissions.length;i++) {
                        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {

                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {//Location granted
                                startLocationUpdates(activity);
                                return;
                            } else {
                                AppSettings.setAutoLocation(activity, true);

                                //Location denied
                            }
                        }
                    }

                    break;
            }
        }catch (Exception e) { Log.e(TAG, "LM241: " + e.getLocalizedMessage()); }
    }


    /**
     * Restarts tracking: stops current updates, starts the LocationManager listener, then takes
     * the fused path when Play services is available.
     */
    public void startLocationUpdates(Activity activity) {

        try {

            // The stop is skipped only when fallback is already true and neither fused object
            // exists. Because the client is never cleared, the stop always runs once a client
            // exists.
            if(!fallback || fusedLocationClient != null || locationCallback != null) {
                stopLocationUpdates(activity);
            }

            if(AppSettings.isAutoLocation(activity))
                return;


            // The listener starts before the fused path, so LocationManager fixes still arrive on
            // devices without Play services.
            startFallbackLocation(activity);


            if(isPlayServicesAvailable(activity))
            {
                // On the first run, this also asks for permission if needed and saves the last
                // known location.
                if (fusedLocationClient == null)
                    fusedLocationStart(activity);


                if (debug)
                    Log.e(TAG, "startLocationUpdates 2 locationRequest");

                // A successful settings check leads to requestFusedUpdates, which registers the
                // fused callback.
                checkLocationSettings(activity);
            }


        }catch (Exception e) { Log.e(TAG,"LM219: " + e.getLocalizedMessage()); }
    }


    /**
     * Unregisters the listener and the fused callback but keeps the fused client. A null activity
     * ends in the catch and is logged.
     */
    public void stopLocationUpdates(Activity activity){

        try {

            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if(locationListener != null && locationManager != null){
                locationManager.removeUpdates(locationListener);
                locationManager.removeUpdates(locationListener);
            }

            // Any listener registration still pending will unregister itself on its next fix
            // without saving.
            fallback = true;

            if (fusedLocationClient != null && locationCallback != null)
            {
                if(debug)
                    Log.e(TAG, "stopLocationUpdates 1");

                fusedLocationClient.removeLocationUpdates(locationCallback);
                // Clearing the callback makes requestFusedUpdates build a new one on the next
                // start.
                locationCallback = null;
            }

        }catch (Exception e) { Log.e(TAG,"LM198: " + e.getLocalizedMessage()); }
    }




    /**
     * Stores the new coordinates, compares them with the position held under the AppSettings geo
     * latitude and longitude, and picks how MainActivity is told. It does nothing while auto
     * location is on.
     */
    private void saveLocation(Activity activity, Location location)
    {
        try {
            if (activity == null || location == null || AppSettings.isAutoLocation(activity))
                return;


            // The coordinates are written before the comparison, so MainActivity reads the new
            // position in either branch.
            AppSettings.setLatitude(activity, location.getLatitude() );
            AppSettings.setLongitude(activity, location.getLongitude());

            Location previousLocation = new Location("geo");
            previousLocation.setLatitude(AppSettings.getLatitudeGeo(activity));
            previousLocation.setLongitude(AppSettings.getLongitudeGeo(activity));



            MainActivity mainActivity = (MainActivity)activity;



            // distanceTo measures in metres. A fix 800 m away resets the name to "-" and calls
            // onLocationChanged; a fix 200 m away reuses the stored geo name and only refreshes
            // home.
            if (previousLocation.distanceTo(location) > 500) {
                AppSettings.setLocationName(activity, "-");

                mainActivity.onLocationChanged(location);
            }
            else {

                AppSettings.setLocationName(activity, AppSettings.getLocationNameGeo(activity));
                mainActivity.refreshHome();
            }

            // After the first save, every later request slows down: LocationManager starts at
            // 10000 ms and fused requests at 25000 ms, with a fastest interval of 10000 ms.
            factor=5;

            if(debug)
                Log.e(TAG, "SAVED LOCATION TO PREFERENCES!!! " + previousLocation.distanceTo(location) + "  " +location);


        }catch (Exception e) {e.printStackTrace();}

    }

}
