/*
 * Pairs a private key with the certificate that holds its public key.
 */
package com.ixveza.android.adbeesh.internal.security

import java.security.PrivateKey
import java.security.cert.X509Certificate

internal data class KeyPair(
    val privateKey: PrivateKey,
    val certificate: X509Certificate
)
