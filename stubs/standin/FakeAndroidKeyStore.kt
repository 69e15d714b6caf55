// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks and
// EncryptedSharedPreferences needs. The example and tests install it, as the host would.
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * An in-memory KeyStore of secret keys plus an AES KeyGenerator that takes a KeyGenParameterSpec and
 * stores the key under its alias.
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "in-memory AndroidKeyStore for tests") {
    init {
        put("KeyStore.$NAME", FakeKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", FakeAesKeyGeneratorSpi::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        internal val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider (idempotent) and forgets all keys. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
            keys.clear()
        }
    }
}

class FakeKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = FakeAndroidKeyStore.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the time of the call, whereas the real AndroidKeyStore gives the time the entry was
     * created.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * Both streams are ignored here; the real AndroidKeyStore refuses to store to a stream and
     * rejects a non-null load stream.
     */
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class FakeAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("expected KeyGenParameterSpec, got $params")
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        val s = checkNotNull(spec) { "not initialized" }
        val bits = if (s.keySize > 0) s.keySize else 256
        // The key is raw bytes in memory whose getEncoded returns them, unlike the real
        // AndroidKeyStore, whose keys return null there.
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
        FakeAndroidKeyStore.keys[s.keystoreAlias] = key
        return key
    }
}
