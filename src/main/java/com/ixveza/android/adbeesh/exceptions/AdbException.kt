package com.ixveza.android.adbeesh.exceptions

/**
 * Base of the exceptions that ADBeesh throws.
 */
open class AdbException(message: String, cause: Throwable? = null) : Exception(message, cause)
