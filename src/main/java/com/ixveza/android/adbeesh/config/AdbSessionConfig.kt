package com.ixveza.android.adbeesh.config

import android.content.Context

/**
 * Immutable configuration for an ADB session.
 *
 * All fields have sensible defaults. Use [Builder] to customise one or more fields.
 *
 * @property identityName Logical name that identifies this app's ADB identity.
 *   Falls back to the app's label when `null`.
 * @property deviceName Friendly name reported when pairing.
 *   Falls back to [identityName], then to the app's label.
 * @property certificateSubject X.509 subject string of the identity certificate.
 *   Defaults to `"CN=<identityName>, O=ADBeesh, OU=<packageName>"`.
 * @property handshakeTimeoutMs Maximum time in milliseconds to wait for the ADB
 *   handshake. Defaults to 30 000 ms.
 */
data class AdbSessionConfig(
    val identityName: String? = "ADBeeshUser",
    val deviceName: String? = null,
    val certificateSubject: String? = null,
    val handshakeTimeoutMs: Long = 30_000L
) {
    /** Returns a copy of this config with the device name and certificate subject resolved. */
    internal fun resolve(context: Context): AdbSessionConfig {
        val appLabel = context.applicationInfo.loadLabel(context.packageManager).toString()
        val packageName = context.packageName

        // An explicit certificateSubject is used verbatim. Otherwise a null identityName falls
        // back to the app label. For example, identityName "MyApp" in package "com.example" gives
        // "CN=MyApp, O=ADBeesh, OU=com.example".
        val finalSubject = certificateSubject
            ?: "CN=${identityName ?: appLabel}, O=ADBeesh, OU=$packageName"

        val finalDeviceName = deviceName ?: identityName ?: appLabel

        // identityName and handshakeTimeoutMs are copied unchanged, so identityName may still be
        // null after resolving.
        return copy(deviceName = finalDeviceName, certificateSubject = finalSubject)
    }

    /**
     * Builder for [AdbSessionConfig].
     *
     * ```kotlin
     * val config = AdbSessionConfig.Builder()
     *     .identityName("MyApp")
     *     .handshakeTimeoutMs(15_000L)
     *     .build()
     * ```
     */
    class Builder {
        /**
         * Seeding from the constructor defaults makes a fresh builder start with identityName
         * "ADBeeshUser", not null.
         */
        private val defaults = AdbSessionConfig()

        var identityName: String? = defaults.identityName
        var deviceName: String? = defaults.deviceName
        var certificateSubject: String? = defaults.certificateSubject
        var handshakeTimeoutMs: Long = defaults.handshakeTimeoutMs

        /**
         * The fluent setters accept only non-null values; resetting a field to null requires
         * assigning the property directly.
         */
        fun identityName(value: String) = apply { identityName = value }
        fun deviceName(value: String) = apply { deviceName = value }
        fun certificateSubject(value: String) = apply { certificateSubject = value }
        fun handshakeTimeoutMs(value: Long) = apply { handshakeTimeoutMs = value }

        fun build() = AdbSessionConfig(
            identityName = identityName,
            deviceName = deviceName,
            certificateSubject = certificateSubject,
            handshakeTimeoutMs = handshakeTimeoutMs
        )
    }
}
