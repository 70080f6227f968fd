package com.solmero.webcam

import android.app.Application
import android.content.Context
import android.hardware.camera2.CameraManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import java.net.InetAddress
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowWifiInfo
import stubs.BackendStub

/** Runs each test against its own backend stand-in, with Api's setting pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected var backend = BackendStub()

    @Before
    fun pointApi() {
        System.setProperty("webcam.api", backend.baseUrl)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Points Api at a path that the backend doesn't serve, so that every call gets a 404. */
    protected fun pointApiAtMissingPath() {
        System.setProperty("webcam.api", backend.baseUrl + "/gone")
    }

    /** Points Api at a port where nothing listens, as when the phone has no network. */
    protected fun pointApiAtNoServer() {
        System.setProperty("webcam.api", "http://127.0.0.1:1/api/webcam/v1")
    }

    protected fun useBackend(stub: BackendStub) {
        backend.stop()
        backend = stub
        pointApi()
    }

    protected fun addCamera() {
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    protected fun joinWifi(ssid: String) {
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setSSID(ssid)
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)
    }

    protected fun nsd(activity: MainActivity) = shadowOf(activity.getSystemService(Context.NSD_SERVICE) as NsdManager)

    protected fun service(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = "_http._tcp" }

    /** Announces each name to the search that [activity] runs, resolved as 127.0.0.1:8089; returns the search's listener. */
    protected fun announce(activity: MainActivity, vararg names: String): NsdManager.DiscoveryListener {
        val listener = waitFor { nsd(activity).getDiscoveryListeners("_http._tcp")?.firstOrNull() }
        for (name in names) {
            val service = service(name)
            listener.onServiceFound(service)
            resolve(activity, service)
        }
        return listener
    }

    /** Answers the latest resolve of [service] with 127.0.0.1:8089. */
    protected fun resolve(activity: MainActivity, service: NsdServiceInfo) {
        service.host = InetAddress.getLoopbackAddress()
        service.port = 8089
        nsd(activity).getResolveListeners(service)!!.last().onServiceResolved(service)
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [value] gives something other than null or false. */
    protected fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            val result = value()
            if (result != null && result != false) return result
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    protected fun loggedAction(id: String) = backend.logs.any { it.optString("action_id") == id }
}
