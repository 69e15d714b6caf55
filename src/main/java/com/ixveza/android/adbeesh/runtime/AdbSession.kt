/*
 * Defines an ADB connection that runs shell commands, reports whether it is alive, exposes its
 * Kadb handle and must be closed.
 */
package com.ixveza.android.adbeesh.runtime

import com.flyfishxu.kadb.Kadb
import java.io.Closeable

interface AdbSession : Closeable {
    suspend fun shell(command: String): AdbShellResult

    suspend fun isAlive(): Boolean

    /** The underlying Kadb connection. */
    fun getKadb(): Kadb

    override fun close()
}
