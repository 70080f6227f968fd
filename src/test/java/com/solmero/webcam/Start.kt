package com.solmero.webcam

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.net.InetAddress
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowWifiInfo
import stubs.ReceiverStub

/**
 * The start (README): the host's part of a phone. Starts MainActivity as the launcher would, with
 * the backend's and the PC receiver's stand-ins running and the receiver announced on NSD, and
 * prints what the main screen shows. The default test run leaves it out.
 */
class Start : AppTest() {
    @Test
    fun start() {
        val receiver = ReceiverStub()
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setSSID("HomeWiFi")
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nsd = shadowOf(activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val pc = NsdServiceInfo().apply { serviceName = "Solmero-PC"; serviceType = "_http._tcp" }
        waitFor { nsd.getDiscoveryListeners("_http._tcp")?.firstOrNull() }.onServiceFound(pc)
        pc.host = InetAddress.getLoopbackAddress()
        pc.port = 8089
        nsd.getResolveListeners(pc)!!.single().onServiceResolved(pc)
        waitFor { activity.binding.refreshButton.animation == null }

        fun text(id: Int) = activity.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text else "" }
        println("设备: ${text(R.id.current_device_name)}")
        println("Wi-Fi: ${text(R.id.current_wifi_name)}")
        println("IP: ${text(R.id.current_ip_address)}")
        println("搜索: ${text(R.id.no_device_words)}")
        val list = activity.findViewById<ListView>(R.id.device_list)
        for (i in 0 until list.adapter.count) println("电脑: ${(list.adapter.getItem(i) as MyData).let { "${it.name} ${it.ip}:${it.port}" }}")
        receiver.stop()
    }
}
