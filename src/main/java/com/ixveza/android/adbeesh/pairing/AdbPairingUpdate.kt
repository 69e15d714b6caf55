/*
 * Immutable value that carries a session id with an optional port and error.
 */
package com.ixveza.android.adbeesh.pairing

data class AdbPairingUpdate(
    val sessionId: String,
    val port: Int? = null,
    val error: String? = null
)
