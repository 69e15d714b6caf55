/*
 * Generates an RSA key pair and wraps its public key in an X.509 v3 certificate whose subject and
 * issuer are the same name, returning the private key and certificate as the module's KeyPair.
 * generateKeyPair chooses the key size and computes the expiry. generateRSACert then builds the
 * certificate and signs it with the new private key through the Bouncy Castle provider held in
 * bcProvider.
 */
package com.ixveza.android.adbeesh.internal.security

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Internal factory to generate self-signed X.509 RSA certificates.
 */
internal object CertificateFactory {
    private const val KEY_ALGORITHM = "RSA"
    private const val DEFAULT_ALGORITHM = "SHA256withRSA"

    /**
     * Generates a fresh RSA KeyPair and a self-signed X.509 certificate matching the provided configuration.
     * The certificate is signed with the newly generated private key.
     */
    fun generateKeyPair(subject: String, keySize: Int = 2048, validityDays: Long = 365): KeyPair {
        val kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM)
        kpg.initialize(keySize, SecureRandom())
        val jcaKeyPair = kpg.generateKeyPair()

        // Expiry is in epoch millis. Because validityDays is a Long, the product stays a Long; for
        // example, 365 days adds 31,536,000,000 ms.
        val expiryTime = System.currentTimeMillis() + (validityDays * 24 * 60 * 60 * 1000L)

        val cert = generateRSACert(jcaKeyPair.private, jcaKeyPair.public, subject, expiryTime)

        return KeyPair(
            privateKey = jcaKeyPair.private,
            certificate = cert
        )
    }

    private fun generateRSACert(
        privateKey: PrivateKey,
        publicKey: PublicKey,
        formattedSubject: String,
        expiryTimeMillis: Long
    ): X509Certificate {
        val subject = X500Name(formattedSubject)
        val serial = BigInteger.valueOf(System.currentTimeMillis())
        // The start is a fixed constant instant rather than the generation time, so validity does
        // not begin at the moment of creation.
        val startDate = Date(946684800000L)
        val endDate = Date(expiryTimeMillis)

        // Using the subject as issuer and signing with the pair's own key makes the certificate
        // self-signed.
        val certBuilder = JcaX509v3CertificateBuilder(
            subject, serial, startDate, endDate, subject, publicKey
        )

        val contentSigner: ContentSigner = JcaContentSignerBuilder(DEFAULT_ALGORITHM)
            .setProvider(bcProvider)
            .build(privateKey)

        return JcaX509CertificateConverter()
            .setProvider(bcProvider)
            .getCertificate(certBuilder.build(contentSigner))
    }

    /**
     * Passed as an instance to both the signer and the converter, so neither looks a provider up
     * by name.
     */
    private val bcProvider = BouncyCastleProvider()
}
