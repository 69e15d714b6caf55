package com.ixveza.android.adbeesh.exceptions

/**
 * Thrown when the device refuses the pairing code or no longer trusts this app's identity.
 */
class AdbAuthenticationException(message: String, cause: Throwable? = null) : AdbException(message, cause)
