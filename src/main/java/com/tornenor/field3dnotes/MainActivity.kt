/*
 * Shows the bundled index.html in a WebView with JavaScript on and feeds it sensor and GPS data.
 * onCreate builds the GPSInterface and a DeviceSensorManager whose callback runs script strings in
 * the page, then asks for fine location if it is missing. onResume starts both sources and onPause
 * stops them in reverse order.
 */
package com.tornenor.field3dnotes

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {

    private lateinit var gpsInterface: GPSInterface
    private lateinit var deviceSensorManager: DeviceSensorManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        webView.loadUrl("file:///android_asset/index.html")

        gpsInterface = GPSInterface(this)
        deviceSensorManager = DeviceSensorManager(this, { js -> webView.evaluateJavascript(js, null) }, gpsInterface)

        // startLocationUpdates checks the permission itself, so GPS updates begin only on an
        // onResume that runs after the grant.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
    }

    override fun onResume() {
        super.onResume()
        gpsInterface.startLocationUpdates()
        deviceSensorManager.startListening()
    }

    override fun onPause() {
        deviceSensorManager.stopListening()
        gpsInterface.stopLocationUpdates()
        super.onPause()
    }
}
