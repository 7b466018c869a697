/*
 * Fuses accelerometer and magnetometer readings into a rotation matrix, derives azimuth, tilt,
 * roll and two pitch angles in whole degrees, and hands them, with the latest GPS fix, to a
 * JavaScript callback. startListening registers this listener for both sensors, and each reading
 * overwrites its own buffer and triggers a full recomputation. Both buffers start at zero, so
 * getRotationMatrix can fail until real readings arrive, and a failed update sends nothing.
 */
package com.tornenor.field3dnotes

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class DeviceSensorManager(
    private val context: Context,
    private val jsCallback: (String) -> Unit,
    private val gpsInterface: GPSInterface
) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    private val accelData = FloatArray(3)
    private val magnetData = FloatArray(3)
    /**
     * Guards against registering twice and against unregistering when nothing is registered.
     */
    private var isListening = false

    fun startListening() {
        if (isListening) return
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
        isListening = true
    }

    fun stopListening() {
        if (!isListening) return
        // One unregister call removes the listener from both sensors.
        sensorManager.unregisterListener(this)
        isListening = false
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, accelData, 0, 3)
                calculateOrientation()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, magnetData, 0, 3)
                calculateOrientation()
            }
        }
    }

    private fun calculateOrientation() {
        val rotationMatrix = FloatArray(9)
        if (SensorManager.getRotationMatrix(rotationMatrix, FloatArray(9), accelData, magnetData)) {
            // Third column of the rotation matrix: tilt and azimuth
            val localZX = rotationMatrix[2]
            val localZY = rotationMatrix[5]
            val localZZ = rotationMatrix[8]
            
            // The absolute value folds face-down onto face-up, so tilt stays within 0..90; for
            // example, localZZ = 0.5 gives 60.
            val tiltDegrees = Math.toDegrees(acos(abs(localZZ).toDouble())).toInt().coerceIn(0, 90)
            
            // When the screen faces down, both atan2 arguments change sign, which turns the
            // azimuth by 180 degrees.
            val tiltScale = if (localZZ >= 0) 1.0 else -1.0
            
            val azimuthRad = atan2(localZX * tiltScale, tiltScale * localZY)
            // atan2 yields -180..180, and toInt truncates toward zero; adding 360 before the
            // modulo maps, for example, -90 to 270.
            val azimuthDegrees = (Math.toDegrees(azimuthRad).toInt() + 360) % 360
            // Equals the azimuth minus 90, wrapped into 0..359; for example, 30 gives 300.
            val rollShiftDegrees = (azimuthDegrees + 270) % 360
            
            // Second column of the rotation matrix: roll and pitch
            val localYX = rotationMatrix[1]
            val localYY = rotationMatrix[4]
            val localYZ = rotationMatrix[7]
            
            // Like the tilt, the absolute value keeps the roll within 0..90, whichever way the Y
            // axis leans.
            val rollDegrees = Math.toDegrees(asin(abs(localYZ).toDouble())).toInt().coerceIn(0, 90)
            
            val pitchScale = if (localYZ > 0) -1.0 else 1.0
            
            val rightAxisPitchRad = atan2(pitchScale * localYX, pitchScale * localYY)
            val rightAxisPitchDegrees = (Math.toDegrees(rightAxisPitchRad).toInt() + 360) % 360
            
            val shiftedAzimuthRad = Math.toRadians(rollShiftDegrees.toDouble())
            
            // Projects the Y axis's horizontal components onto the unit heading at
            // rollShiftDegrees; the clamp keeps rounding past ±1 from making acos return NaN.
            val projection = (sin(shiftedAzimuthRad) * localYX + cos(shiftedAzimuthRad) * localYY).coerceIn(-1.0, 1.0)
            var logicalAxisPitchDegrees = Math.toDegrees(acos(projection)).toInt().coerceIn(0, 180)
            
            if (localYZ > 0) {
                // Mirrors the angle when the Y axis points upward.
                logicalAxisPitchDegrees = (180 - logicalAxisPitchDegrees).coerceIn(0, 180)
            }
            
            val gpsJsonString = gpsInterface.getGPSLocation()
            try {
                // Unparseable GPS text lands in the catch below, which sends only the sensor call;
                // missing keys default to 0.0.
                val gpsObj = JSONObject(gpsJsonString)
                val lat = gpsObj.optDouble("lat", 0.0)
                val lng = gpsObj.optDouble("lng", 0.0)
                val alt = gpsObj.optDouble("altitude", 0.0)
                
                // The location call always passes 0 for its fourth argument and 'internal' as its
                // fifth.
                jsCallback("""
                    window.handleNativeSensors($rollShiftDegrees, $azimuthDegrees, $tiltDegrees, $logicalAxisPitchDegrees, $rightAxisPitchDegrees, $rollDegrees, false);
                    window.handleNativeLocation($lat, $lng, $alt, 0, 'internal');
                """.trimIndent())
            } catch (e: Exception) {
                jsCallback("window.handleNativeSensors($rollShiftDegrees, $azimuthDegrees, $tiltDegrees, $logicalAxisPitchDegrees, $rightAxisPitchDegrees, $rollDegrees, false);")
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
