package com.ixveza.android.adbeesh.internal.connection

import android.util.Base64
import android.util.Log
import com.flyfishxu.kadb.Kadb
import com.flyfishxu.kadb.cert.KadbCert
import com.flyfishxu.kadb.exception.AdbPairAuthException
import com.ixveza.android.adbeesh.exceptions.AdbAuthenticationException
import com.ixveza.android.adbeesh.internal.Adbeesh
import com.ixveza.android.adbeesh.internal.security.KeyPair
import java.io.IOException
import java.security.Key
import java.security.cert.X509Certificate
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Low-level client that wraps the Kadb library.
 *
 * This class is responsible for ensuring the TLS identity is initialized and imported into Kadb
 * before any connection attempt is made.
 */
internal class AdbClient(
    private val keyPair: KeyPair,
    private val deviceName: String
) {

    companion object {
        private const val TAG = "${Adbeesh.LOG_PREFIX}:Connection"
        private const val PEM_PRIVATE_KEY_TYPE = "PRIVATE KEY"
        private const val PEM_CERTIFICATE_TYPE = "CERTIFICATE"
    }

    /**
     * Ensures the local certificate and private key are imported into Kadb.
     * This must be called before any [pair] or [connect] attempt.
     */
    internal fun ensureIdentity() {
        try {
            val privPem = keyPair.privateKey.toPem(PEM_PRIVATE_KEY_TYPE)
            val certPem = keyPair.certificate.toPem(PEM_CERTIFICATE_TYPE)

            // Clear the existing identity (if any) and import the current one.
            // This ensures that Kadb uses the current keys.
            KadbCert.clear()
            KadbCert.importIdentity(privPem.toByteArray(), certPem.toByteArray())
        } catch (e: Exception) {
            // Failures are only logged. If PEM conversion fails, the previous identity stays; if
            // the import fails, Kadb is left cleared.
            Log.e(TAG, "Failed to import certificate/key PEM", e)
        }
    }

    /**
     * Initiates an ADB pairing session with the specified host and port using the given code.
     *
     * @param host IP address of the device running pairing service.
     * @param port Port of the pairing service.
     * @param code Pairing code displayed by Wireless Debugging.
     * @return `true` if pairing succeeded, `false` on an authentication, TLS or network failure.
     */
    suspend fun pair(host: String, port: Int, code: String): Boolean = withContext(Dispatchers.IO) {
        try {
            ensureIdentity()
            // Pairing failures are logged and reported as false.
            Kadb.pair(host, port, code, deviceName)
            true
        } catch (e: AdbPairAuthException) {
            Log.e(TAG, "[$deviceName] Pairing rejected by device (auth failure)")
            false
        } catch (e: SSLException) {
            Log.e(TAG, "[$deviceName] Pairing failed (TLS error)", e)
            false
        } catch (e: IOException) {
            Log.e(TAG, "[$deviceName] Pairing failed (Network error)", e)
            false
        }
    }

    /**
     * Creates a new [Kadb] instance for the specified target and checks for the shell v2 feature.
     *
     * @param host IP address or hostname of the connect port.
     * @param port Port of the connect service.
     * @return A new [Kadb] instance, or `null` on a network error.
     * @throws AdbAuthenticationException if authentication fails during the connection handshake.
     */
    suspend fun connect(host: String, port: Int): Kadb? = withContext(Dispatchers.IO) {
        Kadb.create(host, port).let { kadb ->
            try {
                // Identity is imported before the feature query, which is the first call here that
                // uses the connection.
                ensureIdentity()
                // Query a feature to verify reachability; the result itself is not used.
                kadb.supportsFeature("shell_v2")
                kadb
            } catch (e: Exception) {
                // The instance is closed on every failure path, including rethrows, so no failed
                // connection is left open.
                kadb.close()
                when (e) {
                    is AdbPairAuthException, is SSLException -> {
                        throw AdbAuthenticationException(
                            "ADB authentication failed during connection handshake. " +
                                "The identity may be stale or pairing might be revoked",
                            e
                        )
                    }
                    is IOException -> {
                        // Connection failures are reported as null
                        null
                    }
                    else -> throw e
                }
            }
        }
    }

    /**
     * Converts a java.security.Key or X509Certificate to a PEM string.
     */
    private fun Any.toPem(type: String): String {
        // Any type other than Key or X509Certificate throws IllegalArgumentException, which
        // ensureIdentity catches and logs.
        val encoded = when (this) {
            is Key -> this.encoded
            is X509Certificate -> this.encoded
            else -> null
        } ?: throw IllegalArgumentException("Encoded data is null for $type")

        val base64 = Base64.encodeToString(encoded, Base64.DEFAULT)
        // Base64.DEFAULT wraps lines and ends with a newline, so the END marker lands on its own
        // line without an extra "\n".
        return "-----BEGIN $type-----\n$base64-----END $type-----\n"
    }
}
