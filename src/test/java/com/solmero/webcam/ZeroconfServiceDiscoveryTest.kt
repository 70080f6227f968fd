/*
 * Checks ZeroconfServiceDiscovery against Robolectric's NsdManager shadow. After startDiscovery,
 * the test takes the listener registered for HTTP services, sends found and lost events into it,
 * and checks what getServices returns. stopDiscovery must come last, because the final check
 * expects no listener left for that type.
 */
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
        // single() fails unless exactly one listener is registered for "_http._tcp.".
        val listener = shadowOf(nsdManager).getDiscoveryListeners("_http._tcp.")!!.single()
        val (pc, tv, printer) = listOf("pc" to "_http._tcp.", "tv" to "_http._tcp.", "printer" to "_ipp._tcp.")
            .map { (name, type) -> NsdServiceInfo().apply { serviceName = name; serviceType = type } }
        listOf(pc, tv, printer).forEach { listener.onServiceFound(it) }
        // The printer's "_ipp._tcp." entry must not appear.
        assertEquals(setOf(pc, tv), discovery.getServices())
        // The platform reports a lost service with a new info object.
        listener.onServiceLost(NsdServiceInfo().apply { serviceName = "tv"; serviceType = "_http._tcp." })
        // Removal has to match on the service's fields rather than object identity.
        assertEquals(setOf(pc), discovery.getServices())
        discovery.stopDiscovery()
        assertTrue(shadowOf(nsdManager).getDiscoveryListeners("_http._tcp.").isNullOrEmpty())
    }
}
