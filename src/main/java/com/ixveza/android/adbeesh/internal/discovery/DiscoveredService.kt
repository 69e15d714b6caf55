/*
 * One discovered service; host is null when its address failed to resolve.
 */
package com.ixveza.android.adbeesh.internal.discovery

import java.net.InetAddress

internal data class DiscoveredService(
    val name: String,
    val host: InetAddress?,
    val port: Int,
    val type: ServiceType
)
