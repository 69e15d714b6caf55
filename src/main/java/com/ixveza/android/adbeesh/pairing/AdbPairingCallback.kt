/*
 * Pairing progress hooks keyed by session id; each has an empty default body, so implementers
 * override only the ones they need.
 */
package com.ixveza.android.adbeesh.pairing

interface AdbPairingCallback {
    fun onPairingStarted(sessionId: String) {}
    fun onPortFound(sessionId: String, port: Int) {}
    fun onPairingHandshakeStarted(sessionId: String) {}
    fun onPairingSuccess(sessionId: String) {}
    fun onPairingError(sessionId: String, error: String) {}
}
