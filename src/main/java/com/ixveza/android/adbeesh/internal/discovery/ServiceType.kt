package com.ixveza.android.adbeesh.internal.discovery

import com.flyfishxu.kadb.mdns.MdnsServiceType

/**
 * Defines the types of ADB services that can be discovered on the network.
 *
 * Provides conversion methods to work with the underlying mDNS service types.
 *
 * @see com.flyfishxu.kadb.mdns.MdnsServiceType
 */
internal enum class ServiceType(val protocol: String) {
    /**
     * ADB service for TLS pairing (Wireless debugging → Pair device with pairing code).
     *
     * This service type corresponds to the "adb-tls-pairing" mDNS service.
     */
    TLS_PAIRING("adb-tls-pairing"),

    /**
     * ADB service for TLS connection (Wireless debugging main screen).
     *
     * This service type corresponds to the "adb-tls-connect" mDNS service.
     */
    TLS_CONNECT("adb-tls-connect");

    /** The NSD service type string used for network discovery */
    val serviceType: String
        get() = "_${protocol}._tcp"

    /** Converts this ServiceType to the corresponding MdnsServiceType for Kadb integration */
    fun toMdnsServiceType(): MdnsServiceType =
        when (this) {
            // The when has no else branch, so a new constant will not compile until it is mapped
            // here to its MdnsServiceType.
            TLS_PAIRING -> MdnsServiceType.TLS_PAIRING
            TLS_CONNECT -> MdnsServiceType.TLS_CONNECT
        }
}
