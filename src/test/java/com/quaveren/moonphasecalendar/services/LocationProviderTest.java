/*
 * Checks the search-suggestion provider under Robolectric. Registered under its manifest
 * authority, it gives null for any path other than the locations suggestion path. For a suggestion
 * query it answers with the four standard suggestion columns.
 */
package com.quaveren.moonphasecalendar.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    @Test
    public void answersOnlyTheSuggestionPathOfItsManifestAuthority() {
        // Registers the provider for this authority so that the application's ContentResolver
        // routes these content URIs to it.
        Robolectric.setupContentProvider(LocationProvider.class, "com.quaveren.moonphasecalendar.search");
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        assertNull(resolver.query(Uri.parse("content://com.quaveren.moonphasecalendar.search/other/x"), null, null, null, null));

        // The search service can't be reached here, so the answer is an empty suggestion cursor.
        Cursor cursor = resolver.query(Uri.parse("content://com.quaveren.moonphasecalendar.search/locations/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/Paris"), null, null, null, null);
        // Column order is checked too, since SearchServiceTest reads text 1, text 2 and the intent
        // data by index 1 to 3.
        assertArrayEquals(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA}, cursor.getColumnNames());
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
