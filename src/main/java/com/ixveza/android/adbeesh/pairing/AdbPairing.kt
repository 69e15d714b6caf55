/*
 * Declares the pairing handle that callers get from the companion factory, which builds an
 * AdbPairingImpl from a context, id, session config and optional coroutine scope. Progress is
 * exposed as a StateFlow of status values, and the handle is AutoCloseable.
 */
package com.ixveza.android.adbeesh.pairing

import android.content.Context
import com.ixveza.android.adbeesh.config.AdbSessionConfig
import com.ixveza.android.adbeesh.internal.AdbPairingImpl
import com.ixveza.android.adbeesh.runtime.AdbSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Primary public entry point for the library.
 */
interface AdbPairing : AutoCloseable {
    val id: String

    val status: StateFlow<AdbPairingStatus>

    suspend fun ensurePaired(workflow: AdbPairingWorkflow)

    fun unpair()

    /**
     * The default timeout is ten seconds, given in milliseconds.
     */
    suspend fun openSession(timeoutMs: Long = 10_000L): AdbSession

    companion object {
        /**
         * Creates an [AdbPairing] for the given id.
         */
        fun get(
            context: Context,
            id: String = "",
            config: AdbSessionConfig = AdbSessionConfig(),
            scope: CoroutineScope? = null,
        ): AdbPairing = AdbPairingImpl(context, id, config, scope)
    }
}
