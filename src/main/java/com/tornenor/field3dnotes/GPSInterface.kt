/*
 * Keeps the latest GPS fix from the platform location service and hands it out as a JSON string.
 * startLocationUpdates registers this object only when fine-location permission is already
 * granted, onLocationChanged stores each fix, and getGPSLocation reads the stored one.
 * stopLocationUpdates unregisters but keeps the last fix.
 */
package com.tornenor.field3dnotes

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import org.json.JSONObject

class GPSInterface(private val context: Context) : LocationListener {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var lastLocation: Location? = null

    // Without a fix the answer is not a JSON object, so DeviceSensorManager sends the orientation alone.
    fun getGPSLocation(): String {
        val location = lastLocation ?: return "no GPS fix"
        // A fix at 59.91, 10.75, altitude 12.5 yields an object with lat 59.91, lng 10.75 and
        // altitude 12.5.
        return JSONObject()
            .put("lat", location.latitude)
            .put("lng", location.longitude)
            .put("altitude", location.altitude)
            .toString()
    }

    fun startLocationUpdates() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // Updates come at most once per second and with no minimum distance.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
    }

    fun stopLocationUpdates() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        lastLocation = location
    }
}
