package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * Stand-in for the Places SDK, which can't be had here. The intent it builds names the search
 * screen's action; whoever answers it puts the picked place into the result under the ADDRESS,
 * LATITUDE and LONGITUDE extras, or an error message under STATUS_MESSAGE.
 */
public class Autocomplete {
    public static final String ACTION = "com.google.android.libraries.places.AUTOCOMPLETE";
    public static final String ADDRESS = "place_address";
    public static final String LATITUDE = "place_latitude";
    public static final String LONGITUDE = "place_longitude";
    public static final String STATUS_MESSAGE = "status_message";

    public static Place getPlaceFromIntent(Intent data) {
        // Rebuilt from three extras, not from the SDK's parceled Place; without LATITUDE the
        // LatLng is null.
        LatLng latLng = data.hasExtra(LATITUDE)
                ? new LatLng(data.getDoubleExtra(LATITUDE, 0), data.getDoubleExtra(LONGITUDE, 0)) : null;
        return new Place(data.getStringExtra(ADDRESS), latLng);
    }

    public static Status getStatusFromIntent(Intent data) {
        // Always ERROR, carrying only the message; the SDK returns the Status that the search
        // screen put in the intent.
        return new Status(CommonStatusCodes.ERROR, data == null ? null : data.getStringExtra(STATUS_MESSAGE));
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;
        private TypeFilter typeFilter;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public IntentBuilder setTypeFilter(TypeFilter typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
            intent.putExtra("mode", mode.name());
            intent.putExtra("fields", fields.toString());
            if (typeFilter != null) intent.putExtra("type_filter", typeFilter.name());
            return intent;
        }
    }
}
