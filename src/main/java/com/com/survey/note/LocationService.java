/*
 * A started service that registers itself as a GPS listener and rebroadcasts each fix it receives.
 * Its only state is the LocationManager, which onDestroy uses to unregister. With no permission,
 * onStartCommand registers nothing and the service stays idle until started again.
 */
package com.com.survey.note;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/**
 * Asks for GPS fixes while started and sends each one as an "ACT_LOCATION" broadcast with the
 * "latitude" and "longitude" extras. Without the location permission it waits: MainActivity starts
 * it again on every resume.
 */
public class LocationService extends Service implements LocationListener {

    LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for a fix about every 1000 ms with a minimum distance of 0, so updates come
            // whether or not the device moves.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
        // START_STICKY asks the system to recreate the service after killing it; no extras are
        // read, so a missing intent does no harm.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent fix = new Intent("ACT_LOCATION");
        fix.putExtra("latitude", location.getLatitude());
        fix.putExtra("longitude", location.getLongitude());
        sendBroadcast(fix);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is null if the service is destroyed before any onStartCommand.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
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

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started and stopped, never bound.
        return null;
    }
}
