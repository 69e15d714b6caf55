package com.ixveza.android.adbeesh.exceptions

/**
 * Thrown when an ADB operation (e.g. handshake) times out.
 */
class AdbTimeoutException(message: String) : AdbException(message)
