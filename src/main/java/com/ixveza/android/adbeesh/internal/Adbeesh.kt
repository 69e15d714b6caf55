package com.ixveza.android.adbeesh.internal

/**
 * Internal constants shared across the ADBeesh library.
 */
internal object Adbeesh {
    /** Prefix for internal log tags. */
    const val LOG_PREFIX = "ADBeesh"
}
