/*
 * Turns KadbMdnsAndroid state into a flow that emits each newly seen endpoint of one service type.
 * Each collection acquires a multicast lock, starts the browser and compares successive endpoint
 * sets. Cancelling collection stops and closes the browser and releases the lock.
 */
package com.ixveza.android.adbeesh.internal.discovery

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.flyfishxu.kadb.mdns.KadbMdnsAndroid
import com.flyfishxu.kadb.mdns.MdnsConfig
import com.flyfishxu.kadb.mdns.MdnsEndpoint
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

internal class Scanner(private val context: Context) {

    companion object {
        private const val TAG = "ADBeesh:Scanner"
    }

    /**
     * Discovers devices advertising the specified service type, holding a MulticastLock while the flow is active.
     * Emits each service the first time it appears.
     */
    fun discover(type: ServiceType): Flow<DiscoveredService> = callbackFlow {
        Log.i(TAG, "Initiating discovery for protocol: ${type.protocol}")

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val multicastLock = wifiManager.createMulticastLock("adbeesh_discovery_lock").apply {
            // Because the lock is not reference-counted, the single release in awaitClose always
            // frees it.
            setReferenceCounted(false)
            acquire()
        }

        val mdnsConfig = MdnsConfig(setOf(type.toMdnsServiceType()))
        val mdns = KadbMdnsAndroid(context.applicationContext, mdnsConfig)

        // Only endpoints missing from the last set are sent: the sets {A,B}, {B}, {A,B} emit A and
        // B, then nothing, then A again.
        var previousServices = emptySet<MdnsEndpoint>()
        // TLS_PAIRING reads pairDevices; every other type reads connectDevices.
        val job = mdns.state
            .map { state ->
                if (type == ServiceType.TLS_PAIRING) state.pairDevices else state.connectDevices
            }
            .map { it.toSet() }
            .distinctUntilChanged()
            .onEach { currentSet ->
                val newItems = currentSet - previousServices
                previousServices = currentSet

                // trySend never suspends, and an endpoint it fails to deliver is lost, since
                // previousServices already holds it.
                newItems.forEach { endpoint ->
                    trySend(endpoint.toDiscoveredService(type))
                }
            }
            .launchIn(this)

        mdns.start()

        // The state collector is cancelled before the browser is stopped and closed.
        awaitClose {
            Log.i(TAG, "Stopping discovery for protocol: ${type.protocol}")
            job.cancel()
            mdns.stop()
            mdns.close()
            multicastLock.release()
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Any lookup failure gives a null host instead of dropping the endpoint.
     */
    private fun MdnsEndpoint.toDiscoveredService(type: ServiceType) = DiscoveredService(
        name = name,
        host = try { InetAddress.getByName(host) } catch (_: Exception) { null },
        port = port,
        type = type
    )
}
