package com.quaveren.moonphasecalendar.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import app.data.AppSettings;
import searchserver.SearchServer;

/** The location search against the local stand-in of the search service. */
@RunWith(RobolectricTestRunner.class)
public class SearchServiceTest {
    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        AppHarness.forgetSearchAvailability();
        server = SearchServer.start(0);
        AppSettings.setSearchServiceUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the NetworkService requests that the app started, then their answers. */
    private void runNetworkRequests() throws InterruptedException {
        Intent request;
        while ((request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(NetworkService.class, request).create().get().onHandleIntent(request);
        }
        AppHarness.settle(300);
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
        runNetworkRequests();
        assertEquals("Madrid", city.get());
    }

    @Test
    public void theServiceReportsItselfAvailable() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        AvailabilityChecker.checkAvailability(context, available::set);
        runNetworkRequests();
        assertEquals(Boolean.TRUE, available.get());
    }
}
