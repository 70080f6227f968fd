/*
 * Tracks services of the "_http._tcp." type found through DNS-SD by the given NsdManager.
 * startDiscovery registers a single listener that adds found services to a set and removes lost
 * ones by name. stopDiscovery unregisters that same listener. getServices returns the live set,
 * whose contents keep changing as callbacks arrive. The callbacks for discovery start, stop and
 * failure do nothing, so an error leaves the set unchanged.
 */
package com.solmero.webcam

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class ZeroconfServiceDiscovery(private val nsdManager: NsdManager) {
    private val serviceType = "_http._tcp."
    private val servicesSet = mutableSetOf<NsdServiceInfo>()

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}
        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            // Only infos whose type string exactly equals "_http._tcp." are kept, and the set
            // drops duplicates under NsdServiceInfo equality.
            if (serviceInfo.serviceType == serviceType) {
                servicesSet.add(serviceInfo)
            }
        }
        // The platform reports a lost service with a new info object, so it is matched by name.
        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            servicesSet.removeAll { it.serviceName == serviceInfo.serviceName }
        }
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    }

    fun startDiscovery() {
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    /**
     * Passes the listener object that startDiscovery registered, so it only works after that call.
     */
    fun stopDiscovery() {
        nsdManager.stopServiceDiscovery(discoveryListener)
    }

    fun getServices(): Set<NsdServiceInfo> {
        // Returns the mutable set itself under a read-only type, so callers see later additions
        // and removals.
        return servicesSet
    }
}
