// Stand-in for the Kadb library (com.flyfishxu.kadb), which no registry here serves. It browses
// with JmDNS bound to this machine's loopback.
package com.flyfishxu.kadb.mdns

import android.content.Context
import java.net.InetAddress
import javax.jmdns.JmDNS
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class MdnsServiceType(internal val type: String) {
    TLS_PAIRING("_adb-tls-pairing._tcp.local."),
    TLS_CONNECT("_adb-tls-connect._tcp.local."),
}

class MdnsConfig(val serviceTypes: Set<MdnsServiceType>)

data class MdnsEndpoint(val name: String, val host: String, val port: Int)

class MdnsState(val pairDevices: List<MdnsEndpoint>, val connectDevices: List<MdnsEndpoint>)

/** Browses the configured service types; [state] follows services as they resolve and go. */
class KadbMdnsAndroid(context: Context, private val config: MdnsConfig) {
    private val _state = MutableStateFlow(MdnsState(emptyList(), emptyList()))
    val state: StateFlow<MdnsState> = _state.asStateFlow()

    private var jmdns: JmDNS? = null
    private var poller: Thread? = null

    fun start() {
        val dns = JmDNS.create(InetAddress.getLoopbackAddress()).also { jmdns = it }
        // A listener can miss removals and port changes, so the resolved services are polled.
        poller = thread(isDaemon = true, name = "kadb-mdns") {
            try {
                while (true) {
                    _state.value = MdnsState(dns.endpoints(MdnsServiceType.TLS_PAIRING), dns.endpoints(MdnsServiceType.TLS_CONNECT))
                    Thread.sleep(POLL_MS)
                }
            } catch (_: InterruptedException) {
            }
        }
    }

    fun stop() {
        poller?.interrupt()
        poller = null
    }

    /** Closing JmDNS blocks for seconds, so it happens in the background. */
    fun close() {
        stop()
        val dns = jmdns ?: return
        jmdns = null
        thread(isDaemon = true, name = "kadb-mdns-close") { dns.close() }
    }

    private fun JmDNS.endpoints(type: MdnsServiceType): List<MdnsEndpoint> {
        if (type !in config.serviceTypes) return emptyList()
        return list(type.type, 0).mapNotNull { info ->
            info.hostAddresses.firstOrNull()?.takeIf { info.port > 0 }?.let { MdnsEndpoint(info.name, it, info.port) }
        }
    }

    private companion object {
        const val POLL_MS = 500L
    }
}
