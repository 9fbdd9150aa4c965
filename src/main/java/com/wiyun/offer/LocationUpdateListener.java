/*
 * Hands the first fix to AppCredentials and unregisters itself from the LocationManager in the
 * same callback, so no later fix replaces it. The status and provider callbacks do nothing,
 * because only that single location matters.
 */
package com.wiyun.offer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the first location that the updates give, then stops them.
 */
class LocationUpdateListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
        AppCredentials.setLocation(location);
        ((LocationManager) WiOffer.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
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
}
