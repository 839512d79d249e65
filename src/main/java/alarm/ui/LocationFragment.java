/*
 * A location picker screen: the user chooses a point by tapping the map, using the map's
 * my-location button, searching with Places autocomplete, typing coordinates into a dialog, or
 * through a JSON value restored on resume. When Google Play services are missing, the point can
 * also come from plain LocationManager updates. Every route ends in applyLocation, which copies
 * the point into selectedLocation, writes the name and two-decimal coordinates, and queues a
 * tinted marker on the map; onPause saves that selection to AppSettings. When a point arrives
 * without a name, applyLocation reuses the cached "geo" name if the point lies within 500 m of the
 * cached point. Otherwise it starts FetchAddressIntentService, and AddressResultReceiver stores
 * the answer as the new geo cache and starts a lookup for the newest point that waited. Marker
 * drawing needs googleMap, which is set only in onMapReady; until then the drawing methods return
 * without effect.
 */
package alarm.ui;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quaveren.moonphasecalendar.R;
import com.quaveren.moonphasecalendar.services.AvailabilityChecker;
import com.quaveren.moonphasecalendar.services.FetchAddressIntentService;

import ads.AppUtils;
import ads.BitmapLoader;
import app.data.AppSettings;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Navigation, the up arrow, the options menu and error messages all go through getViewController()
 * from BaseFragment.
 */
public class LocationFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance. When it is non-empty, onResume reads it as JSON
     * with string fields "city", "lat" and "lon". It is cleared only after a successful apply.
     */
    public static String savedLocationJson = "";
    /**
     * Raw list of Location points that arrived while an address lookup was still running. When the
     * answer comes, only the last one is looked up and the rest are discarded.
     */
    private final ArrayList pendingLocations;
    /**
     * Non-null from the start of a lookup until its answer arrives. Together with
     * isAddressServiceRunning, it decides whether a new point starts a lookup or is queued.
     */
    private AddressResultReceiver addressReceiver;
    private MapView mapView;
    /**
     * Null until onMapReady runs. showMarkerAt and showMarkerForLocation return early while it is
     * null.
     */
    private GoogleMap googleMap;
    private TextView locationNameView;
    /**
     * The point sent with the most recent address service request. The receiver reads it to store
     * the geo cache coordinates, so it must be set before the service starts.
     */
    private Location lastLocation;
    private TextView latitudeView;
    private TextView longitudeView;
    /**
     * Read in onViewCreated, so it must be set before the view is created. It also goes to
     * setUpArrowHidden on pause and resume.
     */
    private boolean buttonNextEnabled = false;
    /**
     * Starts true and is later set to the Play services availability result. While true, the
     * search button opens the view controller's location search instead of Places autocomplete.
     */
    private boolean useGpsLocation = true;
    /**
     * Keeps Places.initialize to one successful call per fragment instance.
     */
    private boolean placesInitialized = false;
    /**
     * The point that saveLocationPrefs stores. applyLocation replaces it with a copy each time it
     * accepts a point.
     */
    private Location selectedLocation = new Location("internal");

    public LocationFragment() {
        pendingLocations = new ArrayList<>();
    }

    /**
     * Draws the vector at its intrinsic size onto an ARGB_8888 bitmap. For example, a 24x24 vector
     * gives a 24x24 bitmap. createMarkerIcon uses this when the bitmap loader returns null.
     */
    private static Bitmap vectorToBitmap(final VectorDrawable vectorDrawable) {
        final Bitmap bitmap =
                Bitmap.createBitmap(
                        vectorDrawable.getIntrinsicWidth(),
                        vectorDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Locale.US is used both to format and to parse coordinates, so the decimal separator is a dot
     * (51.48, not 51,48). Because of that, text shown in the fields parses back unchanged in the
     * dialog.
     */
    private Locale getFormatLocale() {
        return Locale.US;
    }

    /**
     * Compares each running service's class name with FetchAddressIntentService. It returns false
     * when there is no activity or ActivityManager, and in that case requestAddressLookup starts a
     * new lookup instead of queueing.
     */
    private boolean isAddressServiceRunning() {
        Activity activity = getActivity();
        if (activity == null)
            return false;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;

        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FetchAddressIntentService.class.getName().equals(serviceInfo.service.getClassName())) {
                Log.e("ExampleCodeLF", "Service FetchAddressIntentService is working!");
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_location_page, container, false);


        locationNameView = rootView.findViewById(R.id.locationName);
        ImageView editView = rootView.findViewById(R.id.edit);
        latitudeView = rootView.findViewById(R.id.latitude);
        longitudeView = rootView.findViewById(R.id.longitude);
        FloatingActionButton fab = rootView.findViewById(R.id.fab);


        fab.setOnClickListener(
                view -> onSearchClick(view));

        // The name, edit icon and both coordinate fields all open the manual entry dialog. Each
        // listener holds the fragment only weakly.
        locationNameView.setOnClickListener(new WeakClickListener(this));
        editView.setOnClickListener(new WeakClickListener(this));
        longitudeView.setOnClickListener(new WeakClickListener(this));
        latitudeView.setOnClickListener(new WeakClickListener(this));

        return rootView;
    }

    public boolean isButtonNextEnabled() {
        return buttonNextEnabled;
    }

    public void setButtonNextEnabled(boolean buttonNextEnabled) {
        this.buttonNextEnabled = buttonNextEnabled;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        Context context = getContext();

        if (activity != null && context != null) {


            // The MapView lifecycle is forwarded by hand. onCreate must come before getMapAsync,
            // and the immediate onResume lets the map start drawing.
            mapView = view.findViewById(R.id.map);
            mapView.onCreate(savedInstanceState);
            mapView.onResume();

            try {
                // A failure here is only printed; the map setup continues.
                MapsInitializer.initialize(activity.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The context and activity captured here are passed on to onMapReady for the
            // permission checks.
            mapView.getMapAsync(map -> onMapReady(context, activity, map));

            // With no stored name, the screen opens on Greenwich. A non-empty name is passed, so
            // this path never starts an address lookup.
            if (AppSettings.getLocationName(context).isEmpty()) {
                applyLatLng("Greenwich", new LatLng(51.476853, -0.0026889));
            } else {
                applyLatLng(AppSettings.getLocationName(context),
                        new LatLng(AppSettings.getLatitude(context), AppSettings.getLongitude(context)));
            }

            // Hides the map and starts LocationManager updates when Play services are unavailable.
            updateMapVisibility();

            final Button nextView = view.findViewById(R.id.buttonNext);
            nextView.setOnClickListener(button -> onNextClick(button));

            // Next is hidden by default. It appears only on the first run, and only when
            // buttonNextEnabled was set true before this point.
            nextView.setVisibility(View.GONE);
            if (getViewController().isFirstRun() && buttonNextEnabled) {
                nextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns dialog text into a point. Empty text becomes 0, and a value that cannot be parsed
     * throws; the exception is caught and its message is shown. Longitude is clamped to ±180 and
     * latitude to ±90, so "200" shows as 180.00 and "-95.5" as -90.00. NumberFormat.parse reads
     * only the leading number, so "12abc" gives 12.
     */
    private void applyManualCoordinates(TextView longitude, TextView latitude, TextView name, DialogInterface dialogInterface, int i) {
        try {
            final Locale locale = getFormatLocale();

            double longitudeDouble = longitude.getText().toString().equals("") ?
                    0 :
                    NumberFormat.getInstance(locale).parse(longitude.getText().toString()).doubleValue();
            longitudeDouble = Math.max(Math.min(longitudeDouble, 180.0D), -180.0D);
            longitudeView.setText(String.format(locale, "%.2f", longitudeDouble));

            double latitudeDouble = latitude.getText().toString().equals("") ?
                    0 :
                    NumberFormat.getInstance(locale).parse(latitude.getText().toString()).doubleValue();
            latitudeDouble = Math.max(Math.min(latitudeDouble, 90.0D), -90.0D);
            latitudeView.setText(String.format(locale, "%.2f", latitudeDouble));

            if (selectedLocation == null) {
                selectedLocation = new Location("internal");
            }

            selectedLocation.setLongitude(longitudeDouble);
            selectedLocation.setLatitude(latitudeDouble);

            LatLng locationLatLng = new LatLng(latitudeDouble, longitudeDouble);


            // If the name in the dialog is empty, applyLocation falls back to the cached geo name
            // or starts a lookup.
            applyLatLng(name.getText().toString(), locationLatLng);

        } catch (Exception e) {
            Log.e("ExampleCodeLF", "Bad params!");
            getViewController().showMessage(getContext(), "", e.getLocalizedMessage());
        }
    }

    /**
     * The dialog is prefilled with the displayed text. Pressing OK without edits therefore applies
     * the rounded values: 51.476853 is shown as 51.48, and 51.48 is what gets stored.
     */
    private void showLocationDialog() {

        final Activity activity = getActivity();

        if (activity == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_location, null);

        TextView name = dialogView.findViewById(R.id.name);
        TextView longitude = dialogView.findViewById(R.id.longitude);
        TextView latitude = dialogView.findViewById(R.id.latitude);

        // Copying the current texts means a cancelled dialog leaves the fragment unchanged, since
        // Cancel does nothing.
        name.setText(locationNameView.getText());
        longitude.setText(longitudeView.getText());
        latitude.setText(latitudeView.getText());


        // OK goes through applyManualCoordinates, which reads the dialog's three fields at the
        // moment of the click.
        builder.setView(dialogView)

                .setPositiveButton(R.string.ok, (dialog, id) ->
                        applyManualCoordinates(longitude, latitude, name, dialog, id))

                .setNegativeButton(R.string.cancel, (dialog, id) -> {

                });

        builder.create().show();
    }

    private void onNextClick(View button) {
        getViewController().showHomePage(false, true);
    }


    /**
     * Uses one of two search paths, chosen by useGpsLocation. Exceptions are logged and nothing is
     * shown to the user.
     */
    private void onSearchClick(View view) {

        try {

            // This is true until refreshLocationMode's availability callback reports otherwise, so
            // an early tap opens the view controller's search.
            if (useGpsLocation) {
                getViewController().showLocationSearch();
                return;
            }

            Context context = getContext();
            if (context == null)
                return;

            // Places must be initialized before the autocomplete intent is built. If
            // initialization failed, the builder's exception lands in the catch below.
            initPlaces();

            // applyPlace reads only ADDRESS and LAT_LNG from these fields.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG,
                    Place.Field.ADDRESS);


            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                    .setTypeFilter(TypeFilter.ADDRESS)
                    .build(context);

            // Request code 1234 is matched in onActivityResult.
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
            AppUtils.logError(e, "ExampleCodeLF", "169");


        }
    }

    /**
     * The selection is saved on every pause, so leaving the screen keeps the last point without an
     * explicit confirmation.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }

        // Runs after mapView.onPause. It reads locationNameView, which still holds text at this
        // point.
        saveLocationPrefs();


        getViewController().setUpArrowHidden(true, buttonNextEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        // The first task only sleeps for 150 ms; the restore is passed as the second task. After a
        // successful restore, savedLocationJson is empty, so a later resume skips this.
        if (!savedLocationJson.isEmpty() && mapView != null) {
            AppUtils.runInBackground(getActivity(), () -> SystemClock.sleep(150), () -> {
                restoreSavedLocation();
            });

        }


        // Same pattern with a 300 ms sleep, longer than the 150 ms used for the restore above.
        if (mapView != null) {
            AppUtils.runInBackground(getActivity(), () -> SystemClock.sleep(300), () -> {
                refreshLocationMode();
            });
        }
    }

    /**
     * lat and lon are stored as strings and parsed with Double.parseDouble, which expects a dot
     * decimal. On any error the JSON stays set, so it is tried again on the next resume.
     */
    private void restoreSavedLocation() {

        try {
            JSONObject jObject = new JSONObject(savedLocationJson);
            String locationName = jObject.getString("city");
            double latitude = Double.parseDouble(jObject.getString("lat"));
            double longitude = Double.parseDouble(jObject.getString("lon"));
            applyLatLng(locationName, new LatLng(latitude, longitude));
            savedLocationJson = "";
        } catch (Exception e) {
            Log.e("ExampleCodeLF", "LF306 " + e.getMessage());
        }
    }

    private void setUseGpsLocation(boolean isEnable) {
        this.useGpsLocation = isEnable;
    }

    /**
     * The UI changes happen at once. useGpsLocation changes only when the availability callback
     * runs, and until then it keeps its previous value.
     */
    private void refreshLocationMode() {
        getViewController().setUpArrowHidden(false, buttonNextEnabled);


        getViewController().setOptionsMenuVisible(false);

        AvailabilityChecker.checkAvailability(getContext(), isGooglePlayServicesAvailable -> {
            setUseGpsLocation(isGooglePlayServicesAvailable);

        });


    }

    /**
     * 31337 is the request code used in onMapReady. Only the first result is checked, because only
     * ACCESS_FINE_LOCATION is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode != 31337)
            return;

        Context context = getContext();
        if (context == null)
            return;

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableMyLocation(context);
        }
    }

    /**
     * Handles the autocomplete started with request code 1234. A result code of 2 is read as an
     * error status from the returned intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {

                Place place = Autocomplete.getPlaceFromIntent(data);
                LatLng placeLatLon = place.getLatLng();

                // A place without coordinates is only logged; the current selection stays as it
                // is.
                if (placeLatLon != null) {

                    // The first task is empty, so only the ordering through runInBackground
                    // applies before applyPlace runs.
                    AppUtils.runInBackground(getActivity(), () -> {
                    }, () -> {
                        applyPlace(place, placeLatLon);
                    });


                } else {
                    Log.e("ExampleCodeLF", "LatLon null !!!!");
                }
            } else if (resultCode == 2) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.e("ExampleCodeLF", "LF598 " + status.getStatusMessage());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.e("ExampleCodeLF", "Canceled by the user.");
            }
        }
    }

    /**
     * The regex keeps the address up to its second comma. "10 Main St, Springfield, IL 62701, USA"
     * becomes "10 Main St, Springfield", and "Paris" stays "Paris". A null address becomes "", and
     * applyLocation then uses the geo name or starts a lookup.
     */
    private void applyPlace(Place place, LatLng placeLatLon) {

        String firstPart = place.getAddress();
        try {

            if (firstPart != null) {
                firstPart = firstPart.replaceAll("^([^,]+,*[^,]*).*", "$1");
            } else {
                firstPart = "";
            }
        } catch (Exception e) {
            Log.e("ExampleCodeLF", "LF578: " + e.getMessage());
        }

        applyLatLng(firstPart, placeLatLon);
    }


    /**
     * Wraps the pair in a Location with provider "internal" so every input path shares
     * applyLocation.
     */
    private void applyLatLng(String name, LatLng locationLatLng) {
        Location location = new Location("internal");
        location.setLatitude(locationLatLng.latitude);
        location.setLongitude(locationLatLng.longitude);
        applyLocation(name, location);
    }

    /**
     * Shows the cached geo name and puts the marker at the cached geo point. selectedLocation is
     * not changed here. Called after an address result arrives.
     */
    private void applyCurrentLocation() {

        Context context = getContext();
        Location geoLocation = new Location("geo");
        geoLocation.setLatitude(AppSettings.getLatitudeGeo(context));
        geoLocation.setLongitude(AppSettings.getLongitudeGeo(context));
        final String geoName = AppSettings.getLocationNameGeo(context);
        locationNameView.setText(geoName);


        if (mapView != null)
            AppUtils.runInBackground(getActivity(), () -> {
            }, () -> {
                showMarkerForLocation(geoLocation, geoName);
            });
    }

    /**
     * Does nothing unless fine or coarse location permission is granted. setMyLocationEnabled
     * below requires one of them.
     */
    private void enableMyLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            return;
        }

        // Returning true consumes the click, so the map's own camera move is skipped; showMarkerAt
        // moves the camera instead. Returning false, when no fix exists yet, leaves the default
        // behaviour in place.
        googleMap.setOnMyLocationButtonClickListener(
                new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        try {
                            Location current = googleMap.getMyLocation();
                            // With no fix yet, a one-shot change listener applies the first
                            // non-null fix. Fixes that arrive as null are ignored.
                            if (current == null) {

                                // Wait for the first location fix, then stop listening
                                googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                                    @Override
                                    public void onMyLocationChange(Location location) {
                                        if (location == null)
                                            return;

                                        double latitude = location.getLatitude();
                                        double longitude = location.getLongitude();

                                        LatLng locationLatLng = new LatLng(latitude, longitude);

                                        applyLatLng("", locationLatLng);


                                        googleMap.setOnMyLocationChangeListener(null);


                                    }
                                });

                                return false;
                            }

                            double latitude = current.getLatitude();
                            double longitude = current.getLongitude();

                            LatLng locationLatLng = new LatLng(latitude, longitude);

                            // The empty name makes applyLocation choose between the cached geo
                            // name and a new address lookup.
                            applyLatLng("", locationLatLng);


                        } catch (Exception e) {
                            Log.e("ExampleCodeLF", "LF529: " + e.getLocalizedMessage());
                        }


                        return true;
                    }
                });

        // Shows the blue dot and the button that the click listener above handles.
        googleMap.setMyLocationEnabled(true);

    }

    /**
     * Called once the map has loaded. Tapping the map then selects a point. Without permission, a
     * request goes out with code 31337; with permission, enableMyLocation runs at once.
     */
    private void onMapReady(
            Context context, FragmentActivity activity, GoogleMap mapLoaded) {
        googleMap = mapLoaded;


        googleMap.setOnMapClickListener(latLng -> applyMapTap(latLng));

        if (ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.ACCESS_FINE_LOCATION)) {


                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{permission.ACCESS_FINE_LOCATION},
                        31337);
            } else {


                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{permission.ACCESS_FINE_LOCATION},
                        31337);
            }
            // Returns here so enableMyLocation runs only from onRequestPermissionsResult, after
            // permission is granted.
            return;
        }

        enableMyLocation(context);


    }

    /**
     * Tapped points carry no name, so applyLocation decides the label.
     */
    private void applyMapTap(LatLng latLng) {
        applyLatLng("", latLng);
    }

    /**
     * Used when Play services are missing. It listens on the network and GPS providers, each only
     * if it exists, with a minimum of 10 s and 300 m between updates. Each fix is applied without
     * a name. Any failure is logged.
     */
    private void requestFallbackLocation() {

        try {

            final Context activity = getActivity();
            if (activity == null)
                return;

            final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null)
                return;

            final LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    try {
                        // Once the fragment is no longer added, the listener unregisters itself
                        // from the LocationManager.
                        if (!isAdded()) {
                            locationManager.removeUpdates(this);
                            locationManager.removeUpdates(this);
                        }
                        if (location == null)
                            return;


                        applyLocation("", location);
                        Log.d("ExampleCodeLF", "Fallback Location changed: " + location.toString());
                    } catch (Exception e) {
                        Log.e("ExampleCodeLF", "LF576: " + e.getLocalizedMessage());
                    }

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            // Register the listener with the Location Manager to receive location updates
            if (
                    ContextCompat.checkSelfPermission(activity, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(activity, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


                try {
                    // Checking getAllProviders first avoids requestLocationUpdates, which throws
                    // for a provider that does not exist.
                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                10000, 300, locationListener);
                    }

                    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                10000, 300, locationListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("ExampleCodeLF", "LF670: " + e.getLocalizedMessage());
        }
    }

    /**
     * Forwards destruction to the MapView, as required when its lifecycle is driven by hand.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Hides the soft keyboard, which the manual entry dialog may have left open.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        AppSettings.hideKeyboard(getActivity());

    }

    /**
     * Forwards the low-memory signal to the MapView.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }


    /**
     * Sends the receiver for the answer and lastLocation as the point to resolve. addressReceiver
     * and lastLocation must both be set before this call.
     */
    private void startAddressService() {
        try {
            final Activity activity = getActivity();
            if (activity == null)
                return;

            Intent intent = new Intent(activity, FetchAddressIntentService.class);


            intent.putExtra("com.quaveren.moonphasecalendar.RECEIVER", addressReceiver);


            intent.putExtra("com.quaveren.moonphasecalendar.LOCATION_DATA_EXTRA", lastLocation);


            activity.startService(intent);
        } catch (Exception e) {
            Log.e("ExampleCodeLF", "LF571: " + e.getLocalizedMessage());
        }

    }

    /**
     * INVISIBLE keeps the map's layout space. The fallback location updates start only when Play
     * services are not available.
     */
    private void updateMapVisibility() {

        try {

            final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

            final Context context = getContext();
            if (context == null)
                return;

            final int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result != com.google.android.gms.common.ConnectionResult.SUCCESS) {
                mapView.setVisibility(View.INVISIBLE);
                requestFallbackLocation();

            } else
                mapView.setVisibility(View.VISIBLE);


        } catch (Exception e) {
            AppUtils.logError(e, "ExampleCodeLF", "117");


        }
    }

    /**
     * Any exception is logged, and placesInitialized stays false, so the next search tries again.
     */
    private void initPlaces() {

        try {

            final Context context = getContext();
            if (context == null)
                return;

            if (!placesInitialized) {


                // The value passed is built at run time from two Base64 parts joined by a literal
                // character, with newlines removed from each decoded part.
                Places.initialize(context,
                        new String(Base64.decode("QUl6YVN5Q1FrRnE0NnZUUk15ek0tdUJxZWsK", Base64.DEFAULT),
                                Charset.forName("UTF-8")).replace("\n", "") + "9"
                                +
                                new String(Base64.decode("R21FbHQ2R3dIZ29NCg==", Base64.DEFAULT),
                                        Charset.forName("UTF-8")).replace("\n", ""));
                // Set only after initialize returns without throwing.
                placesInitialized = true;
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ExampleCodeLF", "138");


        }
    }

    /**
     * Saves selectedLocation and the shown name. An empty name is stored as "-", so the stored
     * name is never empty after a save.
     */
    private void saveLocationPrefs() {
        Context context = getContext();
        AppSettings.setLongitude(context, selectedLocation.getLongitude());
        AppSettings.setLatitude(context, selectedLocation.getLatitude());
        String locationName =

                locationNameView.getText().toString();

        AppSettings.setLocationName(context,
                locationName.isEmpty() ? "-" : locationName
        );
    }

    /**
     * Marker code shared with showMarkerAt, but the title is passed in here. clear() removes the
     * previous marker first, so only one marker is shown. If the tinted icon fails, a default
     * marker is added instead.
     */
    private void showMarkerForLocation(Location location, String geoName) {
        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (googleMap == null)
            return;

        googleMap.clear();

        try {
            BitmapDescriptor descriptor =
                    BitmapDescriptorFactory.fromBitmap(createMarkerIcon());
            googleMap.addMarker(new MarkerOptions()

                    .position(locationLatLng)
                    .title(geoName)).setIcon(descriptor);
        } catch (Exception e) {
            googleMap.addMarker(new MarkerOptions()

                    .position(locationLatLng)
                    .title(geoName));
        }


        CameraPosition cameraPosition = googleMap.getCameraPosition();
        // Zoom is at least 11, and a closer zoom is kept. At zoom 15 the camera stays at 15; at
        // zoom 4 it moves in to 11.
        float zoom = 11.0f;
        if (cameraPosition != null && cameraPosition.zoom > zoom)
            zoom = cameraPosition.zoom;
        cameraPosition =

                new CameraPosition.Builder().target(locationLatLng).zoom(zoom).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    /**
     * Returns the place icon tinted with colorPrimary. SRC_IN keeps each pixel's alpha and
     * replaces its colour. Without a context it returns the untinted bitmap. It can return null
     * when neither the bitmap nor the drawable loads.
     */
    private Bitmap createMarkerIcon() {

        Context context = getContext();
        Bitmap bitmapDrawable = BitmapLoader.decodeResource(getResources(), R.drawable.ic_place_black_24px);


        if (context == null)
            return bitmapDrawable;


        // A drawable that is not a VectorDrawable throws a ClassCastException here. The callers
        // catch it and fall back to the default marker.
        if (bitmapDrawable == null) {
            final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_place_black_24px);
            if (drawable != null)
                bitmapDrawable =

                        vectorToBitmap((VectorDrawable) drawable);
        }

        try {
            Paint paint = new Paint();
            // getColor(int) on Resources uses the app theme only indirectly; the colour comes
            // straight from R.color.colorPrimary.
            paint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(
                    R.color.colorPrimary), PorterDuff.Mode.SRC_IN));

            Bitmap bmp = null;
            if (bitmapDrawable != null) {
                bmp = Bitmap.createBitmap(bitmapDrawable.getWidth(), bitmapDrawable.getHeight(),
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(bitmapDrawable, 0, 0, paint);
            }
            return bmp;
        } catch (Exception e) {

            // If tinting fails, the untinted bitmap is returned, so a marker can still be drawn.
            return bitmapDrawable;
        }
    }

    /**
     * Repeats the distance test from applyLocation, so it can also be called directly from the
     * receiver with a queued point. Exceptions are logged.
     */
    private void requestAddressLookup(Location location) {

        try {

            Context context = getContext();

            if (context != null) {
                Location geoLocation = new Location("geo");
                geoLocation.setLatitude(AppSettings.getLatitudeGeo(context));
                geoLocation.setLongitude(AppSettings.getLongitudeGeo(context));

                // Look up the address only when far enough from the stored location, or when the
                // stored name is empty or the "-" placeholder
                if (geoLocation.distanceTo(location) > 500 || AppSettings.getLocationNameGeo(context).length() <= 1) {
                    // Only one address lookup runs at a time. Points that arrive while one awaits
                    // its answer are queued and handled when the result comes back.
                    if (addressReceiver != null && isAddressServiceRunning()) {
                        pendingLocations.add(location);
                        return;
                    }

                    // lastLocation is set before the new receiver and the service start, because
                    // the receiver reads it when the answer arrives.
                    lastLocation = location;
                    // If a receiver exists but the service is no longer running, a new lookup
                    // starts and the receiver is replaced.
                    addressReceiver = new AddressResultReceiver(new Handler());

                    startAddressService();
                }
            }

        } catch (Exception e) {
            Log.e("ExampleCodeLF", "LF553: " + e.getLocalizedMessage());
        }
    }

    /**
     * Entry point for every input path. A null point is ignored. With a non-empty name, that name
     * is shown as is; with an empty name, the cached geo name is used when the point is within 500
     * m and the name is longer than one character. Otherwise the label is "-" and a lookup starts.
     * Example: 300 m from a cached "Springfield" shows Springfield, while 800 m away shows "-".
     */
    private void applyLocation(String firstPart, Location location) {

        if (location == null)
            return;

        // Takes a copy, so later changes to the caller's Location object do not affect the saved
        // selection.
        selectedLocation = new Location(location);


        if (firstPart.equals("") || firstPart.isEmpty()) {
            Context context = getContext();

            if (context != null) {
                Location geoLocation = new Location("geo");
                geoLocation.setLatitude(AppSettings.getLatitudeGeo(context));
                geoLocation.setLongitude(AppSettings.getLongitudeGeo(context));
                firstPart = AppSettings.getLocationNameGeo(context);

                // distanceTo gives metres. A 500 m radius is the same threshold used in
                // requestAddressLookup and in the receiver.
                boolean isNear = geoLocation.distanceTo(location) <= 500;
                if (!isNear || firstPart.length() <= 1) {


                    requestAddressLookup(location);

                    // "-" is a placeholder, replaced when the address result arrives.
                    firstPart = "-";
                }
            } else {


                // Without a context the cache cannot be read, so no lookup starts and only the
                // placeholder is shown.
                firstPart = "-";
            }
        }

        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());


        locationNameView.setText(firstPart);
        final Locale locale = getFormatLocale();
        // Two decimals, so the display is rounded to about 1 km. selectedLocation keeps full
        // precision.
        latitudeView.setText(String.format(locale, "%.2f", location.getLatitude()));
        longitudeView.setText(String.format(locale, "%.2f", location.getLongitude()));


        // Drawing is deferred through runInBackground, and it is skipped while there is no
        // MapView.
        if (mapView != null)
            AppUtils.runInBackground(getActivity(), () -> {
            }, () -> {
                showMarkerAt(locationLatLng);
            });
    }

    /**
     * Reads the title from locationNameView when drawing runs, so a name set after the call but
     * before drawing is used.
     */
    private void showMarkerAt(LatLng locationLatLng) {
        if (googleMap == null)
            return;

        googleMap.clear();

        try {
            BitmapDescriptor descriptor =
                    BitmapDescriptorFactory.fromBitmap(createMarkerIcon());
            // setIcon is applied to the returned marker. A failure while building the icon falls
            // back to the default marker below.
            googleMap.addMarker(new MarkerOptions()

                    .position(locationLatLng)
                    .title(locationNameView.getText().toString())).setIcon(descriptor);
        } catch (Exception e) {
            googleMap.addMarker(new MarkerOptions()

                    .position(locationLatLng)
                    .title(locationNameView.getText().toString()));
        }


        CameraPosition cameraPosition = googleMap.getCameraPosition();
        float zoom = 11.0f;
        if (cameraPosition != null && cameraPosition.zoom > zoom)
            zoom = cameraPosition.zoom;
        cameraPosition =

                new CameraPosition.Builder().target(locationLatLng).zoom(zoom).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Static with a WeakReference, so the views do not keep the fragment alive. Once the fragment
     * is collected, clicks do nothing.
     */
    private static class WeakClickListener implements View.OnClickListener {
        WeakReference fragmentRef;

        WeakClickListener(LocationFragment fragment) {
            fragmentRef = new WeakReference<LocationFragment>(fragment);
        }

        @Override
        public void onClick(View view) {
            LocationFragment fragment = (LocationFragment) fragmentRef.get();
            if (fragment != null) {
                fragment.showLocationDialog();
            }
        }
    }

    /**
     * Inner class, so it updates this fragment's views and fields directly. Its callbacks run on
     * the looper of the Handler created in requestAddressLookup.
     */
    public class AddressResultReceiver
            extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // With null data, addressReceiver stays set, so new points keep queueing while the
            // service is still running.
            if (resultData == null)
                return;
            // This lookup is answered, so a queued point starts the next one, though the service
            // has not stopped yet.
            addressReceiver = null;

            try {

                final Context context = LocationFragment.this.getContext();


                // Result code 0 is success: the name is cached together with lastLocation as the
                // new geo point.
                if (resultCode == 0) {


                    String locationName = resultData.getString("com.quaveren.moonphasecalendar.RESULT_DATA_KEY");
                    locationNameView.setText(locationName);
                    AppSettings.setLocationNameGeo(context, locationName);


                    AppSettings.setLatitudeGeo(context, lastLocation.getLatitude());
                    AppSettings.setLongitudeGeo(context, lastLocation.getLongitude());
                } else {

                    // On failure, the old name is kept only if lastLocation is within 500 m of the
                    // old geo point; otherwise "-" is shown.
                    Location geo = new Location("geo");
                    geo.setLatitude(AppSettings.getLatitudeGeo(context));
                    geo.setLongitude(AppSettings.getLongitudeGeo(context));


                    if (geo.distanceTo(lastLocation) > 500) {
                        locationNameView.setText("-");
                    } else {
                        locationNameView.setText(AppSettings.getLocationNameGeo(context));

                    }


                    // The geo point moves to lastLocation even after a failure. A cached "-" has
                    // length 1, so the next point triggers a new lookup.
                    AppSettings.setLocationNameGeo(context, locationNameView.getText().toString());
                    AppSettings.setLatitudeGeo(context, lastLocation.getLatitude());
                    AppSettings.setLongitudeGeo(context, lastLocation.getLongitude());
                }


                // Redraws the marker at the updated geo point with the name that was just
                // resolved.
                applyCurrentLocation();

                // Only the newest queued point is looked up; older ones are dropped. With A, B and
                // C queued, only C is resolved.
                if (!pendingLocations.isEmpty()) {
                    Location location = (Location) pendingLocations.get(pendingLocations.size() - 1);
                    pendingLocations.clear();

                    requestAddressLookup(location);
                }


            } catch (Exception e) {
                Log.e("ExampleCodeLF", "LF613: " + e.getLocalizedMessage());
            }
        }
    }
}
