/*
 * Wraps a Kadb connection as an AdbSession. Shell commands and connection checks run on the IO
 * dispatcher, shell responses are repackaged as AdbShellResult, and close swallows failures.
 */
package com.ixveza.android.adbeesh.internal.connection

import com.flyfishxu.kadb.Kadb
import com.ixveza.android.adbeesh.runtime.AdbSession
import com.ixveza.android.adbeesh.runtime.AdbShellResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdbSessionImpl(
    private val kadb: Kadb
) : AdbSession {

    override fun getKadb(): Kadb = kadb

    override suspend fun shell(command: String): AdbShellResult = withContext(Dispatchers.IO) {
        val response = kadb.shell(command)
        // Empty error output becomes null, so a missing error reads as null rather than an empty
        // string.
        AdbShellResult(
            exitCode = response.exitCode,
            output = response.output,
            error = response.errorOutput.takeIf { it.isNotEmpty() }
        )
    }

    override suspend fun isAlive(): Boolean = withContext(Dispatchers.IO) {
        kadb.connectionCheck()
    }

    override fun close() {
        // Any Exception from Kadb.close is discarded, so close never rethrows it.
        try {
            kadb.close()
        } catch (e: Exception) {
            // Errors while closing are ignored
        }
    }
}
