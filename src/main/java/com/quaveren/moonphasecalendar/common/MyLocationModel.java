/*
 * Subclasses LocationTracker unchanged, giving the app its own location type.
 */
package com.quaveren.moonphasecalendar.common;

import ads.LocationTracker;

public class MyLocationModel extends LocationTracker {
}
