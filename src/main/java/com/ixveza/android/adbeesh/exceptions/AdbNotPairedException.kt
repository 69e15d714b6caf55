package com.ixveza.android.adbeesh.exceptions

/**
 * Thrown when no valid ADB pairing is available.
 */
class AdbNotPairedException(message: String) : AdbException(message)
