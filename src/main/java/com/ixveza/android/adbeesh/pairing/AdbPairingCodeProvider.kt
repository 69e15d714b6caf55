/*
 * Suspending source of the pairing code for a session and port; may return null.
 */
package com.ixveza.android.adbeesh.pairing

interface AdbPairingCodeProvider {
    suspend fun provideCode(
        sessionId: String,
        port: Int,
    ): String?
}
