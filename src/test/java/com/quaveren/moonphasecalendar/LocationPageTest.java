/*
 * Drives the location page inside MainActivity in three ways: the edit dialog, a simulated GPS fix
 * whose name comes from a search server on this machine, and Places Autocomplete when that search
 * service does not answer. Each test reads its result either from the page's texts or from
 * AppSettings, and destroys its own controller. Permission and providers are set on the shadowed
 * LocationManager before the page opens.
 */
package com.quaveren.moonphasecalendar;

import static com.quaveren.moonphasecalendar.AppHarness.click;
import static com.quaveren.moonphasecalendar.AppHarness.page;
import static com.quaveren.moonphasecalendar.AppHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.quaveren.moonphasecalendar.AppHarness.context;
import static com.quaveren.moonphasecalendar.AppHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import android.app.AlertDialog;

import com.google.android.gms.maps.MapView;
import com.google.android.libraries.places.widget.Autocomplete;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import alarm.ui.LocationFragment;
import alarm.ui.MoonFragment;
import app.data.AppSettings;

/** Setting the location on the location page: by hand, from a GPS fix, and through Places. */
@RunWith(RobolectricTestRunner.class)
public class LocationPageTest {

    @Test
    public void aLocationEnteredByHandIsKept() throws Exception {
        AppHarness.paris();
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        // The page must show its Next button, which the test clicks after editing.
        activity.showLocationPageWithNext(false, true);
        settle(2000);
        assertTrue(page(activity) instanceof LocationFragment);
        assertTrue(activity.findViewById(R.id.map) instanceof MapView);
        // The edit button opens a dialog, which is then taken as the latest one shown.
        click(activity.findViewById(R.id.edit));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name)).setText("Reykjavik");
        ((TextView) dialog.findViewById(R.id.latitude)).setText("64.15");
        ((TextView) dialog.findViewById(R.id.longitude)).setText("-21.94");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1500);
        click(activity.findViewById(R.id.buttonNext));
        settle(1500);
        assertTrue(page(activity) instanceof MoonFragment);
        // Compared within 0.01, since the values come back as stored doubles.
        assertEquals(64.15, AppSettings.getLatitude(activity), 0.01);
        assertEquals(-21.94, AppSettings.getLongitude(activity), 0.01);
        assertEquals("Reykjavik", AppSettings.getLocationName(activity));
        controller.pause().stop().destroy();
    }

    /**
     * Keeps whatever location the caller stored, and fails at once unless the location page
     * opened.
     */
    private ActivityController<MainActivity> openLocationPage() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        controller.get().showLocationPageWithNext(false, true);
        settle(2000);
        assertTrue(page(controller.get()) instanceof LocationFragment);
        return controller;
    }

    /** Location on, permitted, and a GPS fix north of Madrid's centre to come. */
    private static LocationManager gpsOn() {
        // Fine location permission is granted, and location and GPS are switched on, so the app's
        // first request already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locationManager;
    }

    private static void fixAt(LocationManager locationManager, double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time, as a fresh fix would be.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        settle(500);
        // Runs the services the app started in answer to the fix, and their follow-ups, while the
        // search server is still up.
        AppHarness.runStartedServices();
    }

    @Test
    public void onTheLocationPageAGpsFixIsNamedAfterTheNearestCity() throws Exception {
        // Started before the fix and stopped only after the services ran, so the name lookup can
        // reach it.
        HttpServer server = AppHarness.searchServer();
        LocationManager locationManager = gpsOn();
        AppHarness.paris();
        ActivityController<MainActivity> controller = openLocationPage();
        fixAt(locationManager, 40.45, -3.68);
        server.stop(0);
        // The fix at 40.45, -3.68 must be named Madrid from the search service's answer.
        assertEquals("Madrid", text(controller.get().getWindow().getDecorView(), R.id.locationName));
        assertEquals("40.45", text(controller.get().getWindow().getDecorView(), R.id.latitude));
        controller.pause().stop().destroy();
    }

    @Test
    public void onFirstRunTheAppTakesItsLocationFromAGpsFix() throws Exception {
        // No location is stored here, so the app is on its first-run path when the fix comes, and
        // it stores the fix and its name itself.
        HttpServer server = AppHarness.searchServer();
        LocationManager locationManager = gpsOn();
        ActivityController<MainActivity> controller = AppHarness.launch();
        fixAt(locationManager, 40.45, -3.68);
        server.stop(0);
        assertEquals(40.45, AppSettings.getLatitude(context()), 0.001);
        assertEquals("Madrid", AppSettings.getLocationName(context()));
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutTheOwnSearchServicePlacesPicksTheLocation() throws Exception {
        AppSettings.setSearchServiceUrl("http://127.0.0.1:9/cgi-bin/"); // nothing answers there
        // Without this, a recent availability result could be reused, and the page would not
        // notice that the service is down.
        AppHarness.forgetSearchAvailability();
        AppHarness.paris();
        ActivityController<MainActivity> controller = openLocationPage();
        // Lets the availability check and any other started services run before the button is
        // pressed.
        AppHarness.runStartedServices();
        // With the search service down, the button opens Places Autocomplete for a result.
        click(controller.get().findViewById(R.id.fab));
        ShadowActivity screen = shadowOf(controller.get());
        Intent search = screen.getNextStartedActivityForResult().intent;
        assertEquals(Autocomplete.ACTION, search.getAction());
        // The result comes back as the activity result for that same intent.
        screen.receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra(Autocomplete.ADDRESS, "Piazza del Colosseo, Roma, RM 00184, Italy")
                .putExtra(Autocomplete.LATITUDE, 41.8902).putExtra(Autocomplete.LONGITUDE, 12.4922));
        settle(1000);
        // The shown name keeps the address's first two comma-separated parts: "Piazza del
        // Colosseo, Roma, RM 00184, Italy" becomes "Piazza del Colosseo, Roma".
        assertEquals("Piazza del Colosseo, Roma", text(controller.get().getWindow().getDecorView(), R.id.locationName));
        // 12.4922 is shown with two decimals, as "12.49".
        assertEquals("12.49", text(controller.get().getWindow().getDecorView(), R.id.longitude));
        controller.pause().stop().destroy();
    }
}
