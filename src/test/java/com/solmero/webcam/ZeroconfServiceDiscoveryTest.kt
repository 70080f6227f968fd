package com.solmero.webcam

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ZeroconfServiceDiscoveryTest : AppTest() {
    @Test
    fun keepsFoundHttpServicesAndDropsLostOnes() {
        val nsdManager = app.getSystemService(Context.NSD_SERVICE) as NsdManager
        val discovery = ZeroconfServiceDiscovery(nsdManager)
        discovery.startDiscovery()
        val listener = shadowOf(nsdManager).getDiscoveryListeners("_http._tcp.")!!.single()
        val (pc, tv, printer) = listOf("_http._tcp.", "_http._tcp.", "_ipp._tcp.")
            .map { type -> NsdServiceInfo().apply { serviceType = type } }
        listOf(pc, tv, printer).forEach { listener.onServiceFound(it) }
        assertEquals(setOf(pc, tv), discovery.getServices())
        listener.onServiceLost(tv)
        assertEquals(setOf(pc), discovery.getServices())
        discovery.stopDiscovery()
        assertTrue(shadowOf(nsdManager).getDiscoveryListeners("_http._tcp.").isNullOrEmpty())
    }
}
