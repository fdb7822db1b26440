/*
 * Holds the GPS provider's last known location, taken once in the constructor and never refreshed;
 * callers check canGetLocation before reading the coordinates.
 */
package com.weather.weatherradar.forcast.customclass;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's last known GPS fix, read once when it is made. */
public class GPSTracker {
    private final Location location;

    public GPSTracker(Context context, Context activity) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Throws NullPointerException when canGetLocation is false, since location is then null.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
