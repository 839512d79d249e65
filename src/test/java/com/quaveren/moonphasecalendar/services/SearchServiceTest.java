/*
 * Drives the location search code against local HTTP servers: AppHarness.searchServer for most
 * tests, and a test's own server for long and stalled answers. Suggestions go from the service
 * through LocationProvider's cursor into LocationSearchActivity, GPS fixes go through CityLookup,
 * and SearchApi, NetworkService and AvailabilityChecker are called directly. Lookups report
 * through callbacks, so each such test calls AppHarness.runStartedServices before reading the
 * value its callback stored.
 */
package com.quaveren.moonphasecalendar.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.quaveren.moonphasecalendar.AppHarness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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
            // Column 3 is the suggestion's intent data. The search framework puts it into a VIEW
            // intent like the one built here, and the activity must store it unchanged as the
            // saved location.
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

    /** Answers longer than one read keep their characters whole, and a stalled service is given up. */
    @Test
    public void longAnswersStayWholeAndAStalledServiceIsGivenUp() throws Exception {
        // 400 copies of two characters give 800 characters, which is 2400 bytes in UTF-8 at three
        // bytes each. That is long enough that the answer arrives over more than one read.
        String name = String.join("", Collections.nCopies(400, "東京"));
        HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool of threads keeps the sleeping stalled handler from holding up other exchanges.
        own.setExecutor(Executors.newCachedThreadPool());
        // One body answers both callers: SearchApi reads the results array, and CityLookup reads
        // the result's city.
        own.createContext("/long/", exchange -> answer(exchange, "{\"results\": [\"" + name + "\"], \"result\": {\"city\": \"" + name + "\"}}"));
        own.createContext("/stalled/", exchange -> {
            try {
                // Sleeps twice as long as the 10 seconds the test waits, so an answer only comes
                // after the search must already have given up.
                Thread.sleep(20_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, "{\"results\": []}");
        });
        own.start();
        String base = "http://127.0.0.1:" + own.getAddress().getPort();
        try {
            AppSettings.setSearchServiceUrl(base + "/long/");
            assertArrayEquals(new String[] {name}, SearchApi.search("Tok"));
            AtomicReference<String> city = new AtomicReference<>();
            CityLookup.lookupCity(context, 35.7, 139.7, city::set);
            AppHarness.runStartedServices();
            assertEquals(name, city.get());

            AppSettings.setSearchServiceUrl(base + "/stalled/");
            // Runs on its own thread so the wait is bounded. If search has not returned within 10
            // seconds, get throws TimeoutException and the test fails. Giving up must yield an
            // empty array, not an exception.
            Future<String[]> stalled = Executors.newSingleThreadExecutor().submit(() -> SearchApi.search("Tok"));
            assertEquals(0, stalled.get(10, TimeUnit.SECONDS).length);
        } finally {
            own.stop(0);
        }
    }

    private static void answer(HttpExchange exchange, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // The length sent is the byte count, not the string length: for the long name alone that
        // is 2400 bytes against 800 characters.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void aServiceThatCannotBeReachedIsReportedAsAFailure() throws Exception {
        int closed;
        // Binds a free loopback port and closes it at once, so a connection to that port is
        // normally refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        AtomicReference<Boolean> succeeded = new AtomicReference<>();
        new NetworkService().enqueue(context, "http://127.0.0.1:" + closed + "/cgi-bin/asearch.pl", "key=x", (ok, json) -> succeeded.set(ok));
        AppHarness.runStartedServices();
        // Comparing with Boolean.FALSE tells a reported failure apart from a callback that never
        // ran, which would leave null.
        assertEquals(Boolean.FALSE, succeeded.get());
    }

    @Test
    public void theServiceReportsItselfAvailable() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        AvailabilityChecker.checkAvailability(context, available::set);
        AppHarness.runStartedServices();
        assertEquals(Boolean.TRUE, available.get());
    }
}
