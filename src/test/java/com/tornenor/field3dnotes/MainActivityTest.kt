/*
 * Robolectric tests that drive MainActivity with simulated accelerometer, magnetometer and GPS
 * input and check the last script handed to the WebView. Each test feeds a magnetometer reading
 * and then an accelerometer reading and compares the result with the expected orientation call.
 * The location test also covers the permission gate and the release of listeners on pause.
 */
package com.tornenor.field3dnotes

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)

    // Device axes in world (east, north, up): rows (2,-1,2)/3, (2,2,-1)/3, (-1,2,2)/3, worked out by hand:
    // Z = (2,-1,2)/3: tilt acos(2/3) = 48, azimuth atan2(2,-1) = 116, rollShift 26;
    // Y = (-1,2,2)/3: roll asin(2/3) = 41, rightAxisPitch atan2(1,-2) = 153,
    // logicalAxisPitch 180 - acos(-sin26/3 + 2cos26/3) = 180 - 63 = 117.
    private val expected = "window.handleNativeSensors(26, 116, 48, 117, 153, 41, false);"

    /**
     * Both sensors are added before setup(), because setup runs onResume, where the listeners are
     * registered.
     */
    private val activity = run {
        sensors.addSensor(accelerometer)
        sensors.addSensor(magnetometer)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    private val webView = shadowOf(activity.get().findViewById<WebView>(R.id.webview))

    /**
     * The magnetometer goes first and the accelerometer second, and each test checks the script
     * after the whole pair.
     */
    private fun read(accel: FloatArray, magnet: FloatArray) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, magnet).build())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, accel).build())
    }

    /**
     * Gravity (-3,6,6) is 9 times the world up row (-1,2,2)/3. The field (30,0,-30) is 30 north
     * plus 30 down, with 30·(2,2,-1)/3 - 30·(-1,2,2)/3 = (30,0,-30).
     */
    private fun readUpright() = read(floatArrayOf(-3f, 6f, 6f), floatArrayOf(30f, 0f, -30f))

    @Test
    fun launchShowsPageAndSendsOrientation() {
        assertEquals("file:///android_asset/index.html", webView.lastLoadedUrl)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity.get()).lastRequestedPermission.requestedPermissions[0])
        readUpright()
        assertEquals(expected, webView.lastEvaluatedJavascript)
    }

    @Test
    fun faceDownKeepsTiltAndAzimuthAndFreeFallSendsNothing() {
        // A reading of magnitude 0.5, far below gravity, is the free-fall case, and the test
        // expects no script from it.
        read(floatArrayOf(0f, 0f, 0.5f), floatArrayOf(30f, 0f, -30f))
        assertNull(webView.lastEvaluatedJavascript)
        // Turned over about Y: X and Z are negated.
        read(floatArrayOf(3f, 6f, -6f), floatArrayOf(-30f, 0f, 30f))
        // The turned-over device must give exactly the upright string, so all six values and the
        // flag match.
        assertEquals(expected, webView.lastEvaluatedJavascript)
    }

    @Test
    fun pauseReleasesSensorsAndResumeRegistersThemAgain() {
        activity.pause()
        // Pausing must remove every sensor listener, so readings sent afterwards reach no script.
        assertTrue(sensors.listeners.isEmpty())
        readUpright()
        assertNull(webView.lastEvaluatedJavascript)
        activity.resume()
        readUpright()
        assertEquals(expected, webView.lastEvaluatedJavascript)
    }

    @Test
    fun gpsFixIsSentWithOrientationOnlyWithPermission() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.91; longitude = 10.75; altitude = 12.5 }
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.simulateLocation(fix)
        // The fix is delivered through the main looper, so the looper is idled before the reading.
        shadowOf(Looper.getMainLooper()).idle()
        readUpright()
        // Without permission nothing was registered, so the fix is never stored and only the
        // orientation call appears.
        assertEquals(expected, webView.lastEvaluatedJavascript)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Pause and resume re-run startLocationUpdates, which registers now that the permission is
        // granted.
        activity.pause().resume()
        locations.simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        readUpright()
        // The location call comes at the end of the same script, and the 0 and 'internal' are not
        // part of GPSInterface's JSON.
        assertTrue(webView.lastEvaluatedJavascript.endsWith(
            "window.handleNativeLocation(59.91, 10.75, 12.5, 0, 'internal');"))
        activity.pause()
        // Pausing must also unregister the GPS listener.
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }
}
