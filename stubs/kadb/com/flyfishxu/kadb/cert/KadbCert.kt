// Stand-in for the Kadb library (com.flyfishxu.kadb), which no registry here serves.
package com.flyfishxu.kadb.cert

import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/** The TLS client identity that pairing and connections present to the device. */
object KadbCert {
    private class Identity(val privateKey: PrivateKey, val certificate: X509Certificate)

    @Volatile
    private var identity: Identity? = null

    /** Parses a PKCS#8 private key and an X.509 certificate, both PEM, and keeps them as the identity. */
    fun importIdentity(privateKeyPem: ByteArray, certificatePem: ByteArray) {
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(pemBody(certificatePem).inputStream()) as X509Certificate
        val privateKey = KeyFactory.getInstance(certificate.publicKey.algorithm)
            .generatePrivate(PKCS8EncodedKeySpec(pemBody(privateKeyPem)))
        identity = Identity(privateKey, certificate)
    }

    fun clear() {
        identity = null
    }

    internal val certificate: X509Certificate?
        get() = identity?.certificate

    /** Opens TLS to the device, presenting the identity; the device's own certificate is not pinned. */
    internal fun openTls(host: String, port: Int): SSLSocket {
        val keyManagers = identity?.let { id ->
            val password = CharArray(0)
            val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null)
                setKeyEntry("identity", id.privateKey, password, arrayOf(id.certificate))
            }
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(store, password) }.keyManagers
        }
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(AnyDevice), null) }
        return (context.socketFactory.createSocket(host, port) as SSLSocket).apply { startHandshake() }
    }

    private fun pemBody(pem: ByteArray): ByteArray = Base64.getMimeDecoder().decode(
        String(pem).lineSequence().filterNot { it.startsWith("-----") }.joinToString("")
    )

    private object AnyDevice : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
