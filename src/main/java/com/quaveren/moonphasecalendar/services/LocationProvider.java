/*
 * Read-only ContentProvider serving location search suggestions. The last path segment of a
 * matching URI is lowercased and passed to SearchApi.search, and each returned JSON string becomes
 * a row of id, name, display name and the raw JSON as intent data. Insert, update, delete and
 * getType do nothing.
 */
package com.quaveren.moonphasecalendar.services;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class LocationProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;

    private static final String[] suggestionColumns = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
    };

    static {
        // Only locations/search_suggest_query/<text> under this authority matches, as code 1; any
        // other URI gives NO_MATCH and query returns null.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(
                "com.quaveren.moonphasecalendar.search",
                "locations/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                1);
    }

    private MatrixCursor buildSuggestionCursor(String query) {
        final MatrixCursor cursor = new MatrixCursor(suggestionColumns);
        // One array is refilled for every result; addRow copies its values into the cursor.
        Object[] suggestion = new Object[suggestionColumns.length];

        if (query != null) {
            // Ids count only rows that parsed, 0, 1, 2 …; a result missing name or display_name is
            // logged and skipped before id is incremented.
            int id = 0;
            for (String location : SearchApi.search(query)) {
                try {
                    JSONObject jsonObject = new JSONObject(location);
                    String name = jsonObject.getString("name");
                    String displayName = jsonObject.getString("display_name");
                    suggestion[0] = id++ + "";
                    suggestion[1] = name;
                    suggestion[2] = displayName;
                    // The whole JSON goes in as intent data; LocationSearchActivity saves an
                    // ACTION_VIEW intent's data string as the chosen location.
                    suggestion[3] = location + "";
                    cursor.addRow(suggestion);
                } catch (Exception e) {
                    Log.e("quaveRenCodeLP", "" + e.getMessage());
                }
            }
        }
        return cursor;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 1:
                String query = uri.getLastPathSegment();
                // A null segment stays null, which yields an empty cursor.
                return buildSuggestionCursor(query == null ? query : query.toLowerCase());
            default:
                return null;
        }
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
