package com.quaveren.moonphasecalendar.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.quaveren.moonphasecalendar.AppHarness;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alarm.ui.LocationFragment;

/** The location search against the local stand-in of the search service. */
@RunWith(RobolectricTestRunner.class)
public class SearchServiceTest {
    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        AppHarness.forgetSearchAvailability();
        server = AppHarness.searchServer();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void suggestionsComeFromTheServiceAndAPickedOneBecomesTheLocation() throws Exception {
        Robolectric.setupContentProvider(LocationProvider.class, "com.quaveren.moonphasecalendar.search");
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.quaveren.moonphasecalendar.search/locations/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/Par"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Paris", cursor.getString(1));
            assertEquals("Paris, France", cursor.getString(2));
            String picked = cursor.getString(3);
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(picked)).setClass(context, LocationSearchActivity.class);
            Robolectric.buildActivity(LocationSearchActivity.class, view).setup();
            assertEquals(picked, LocationFragment.savedLocationJson);
        }
    }

    @Test
    public void aGpsFixIsNamedAfterTheNearestCity() throws Exception {
        AtomicReference<String> city = new AtomicReference<>();
        CityLookup.lookupCity(context, 41.4, 2.2, city::set);
        AppHarness.runStartedServices();
        assertEquals("Madrid", city.get());
    }

    @Test
    public void theServiceReportsItselfAvailable() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        AvailabilityChecker.checkAvailability(context, available::set);
        AppHarness.runStartedServices();
        assertEquals(Boolean.TRUE, available.get());
    }
}
