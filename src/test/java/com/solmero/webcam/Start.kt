package com.solmero.webcam

import android.Manifest
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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
        addCamera()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        joinWifi("HomeWiFi")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        announce(activity, "Solmero-PC")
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
