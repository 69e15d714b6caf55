/*
 * Enumerates six pairing states, from idle through to paired or error.
 */
package com.ixveza.android.adbeesh.pairing

enum class AdbPairingStatus {
    IDLE, DISCOVERING, AWAITING_CODE, PAIRING, PAIRED, ERROR
}
