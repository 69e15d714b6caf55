/*
 * Keeps one pairing identity per id in its own encrypted preferences file, storing the private key
 * as Base64 PKCS#8 and the certificate as Base64 DER. The opened preferences and the decoded
 * KeyPair are cached in fields after first use. Every public method and the prefs creation are
 * synchronized on the instance. If the encrypted file can't be opened, getOrInitializePrefs
 * deletes it and starts over, which discards any stored identity. delete drops both caches and
 * removes the file, so load returns null until save runs again.
 */
package com.ixveza.android.adbeesh.internal.security

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Persistent storage for the RSA and X.509 identity used for ADB pairing.
 * The identity is stored in an [EncryptedSharedPreferences] file protected by an Android Keystore-backed
 * AES-256 GCM master key.
 */
internal class IdentityStore(private val context: Context, private val id: String) {

    companion object {
        private const val TAG = "ADBeesh:IdentityStore"
        private const val KEY_PRIV = "priv_key"
        private const val KEY_CERT = "cert"
        private const val KEY_ALGORITHM = "RSA"
        private const val CERT_TYPE = "X.509"
    }

    /**
     * Each id gets its own file, so stores with different ids never overwrite each other.
     */
    private val fileName = "adbeesh_identity_$id"
    private var cachedPrefs: SharedPreferences? = null
    private var cachedKeyPair: KeyPair? = null

    @Synchronized
    private fun getOrInitializePrefs(): SharedPreferences {
        // Only a successful creation is cached, so after a failure the next call starts over.
        cachedPrefs?.let { return it }

        // StrongBox backing is requested only when the device reports the feature.
        val hasStrongBox = context.packageManager.hasSystemFeature(
            android.content.pm.PackageManager.FEATURE_STRONGBOX_KEYSTORE
        )

        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .setRequestStrongBoxBacked(hasStrongBox)
            .build()

        // If the retry also throws, the exception leaves this method, and load or save catches and
        // logs it.
        val prefs = try {
            createEncryptedPrefs(masterKey)
        } catch (e: Exception) {
            Log.e(TAG, "[$id] Identity store corrupted, performing factory reset", e)
            // Wipe the unreadable file and retry with a fresh one.
            clearPersistentStorage()
            // The retry reuses the same master key; only the data file was wiped.
            createEncryptedPrefs(masterKey)
        }

        cachedPrefs = prefs
        return prefs
    }

    private fun createEncryptedPrefs(masterKey: MasterKey): SharedPreferences {
        return EncryptedSharedPreferences.create(
            context,
            fileName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Loads the stored KeyPair and Certificate from encrypted storage.
     * Returns null if no identity has been saved yet or it cannot be read.
     */
    @Synchronized
    fun load(): KeyPair? {
        // A cache hit skips both decryption and parsing. The cache is replaced by save and cleared
        // only by delete.
        cachedKeyPair?.let { return it }

        try {
            val prefs = getOrInitializePrefs()
            // A missing key or a missing certificate counts as no identity, so a half-stored pair
            // is never returned.
            val privKeyStr = prefs.getString(KEY_PRIV, null) ?: return null
            val certStr = prefs.getString(KEY_CERT, null) ?: return null

            // Deserialize the private key from Base64
            val privKeyBytes = Base64.decode(privKeyStr, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance(KEY_ALGORITHM)
            // Any decode or parse failure from here on throws and is caught below, returning null
            // and leaving the cache empty.
            val privateKey = keyFactory.generatePrivate(PKCS8EncodedKeySpec(privKeyBytes))

            // Deserialize the certificate from Base64
            val certBytes = Base64.decode(certStr, Base64.DEFAULT)
            val certificateFactory = java.security.cert.CertificateFactory.getInstance(CERT_TYPE)
            val certificate = certificateFactory.generateCertificate(certBytes.inputStream()) as X509Certificate

            return KeyPair(privateKey, certificate).also { cachedKeyPair = it }
        } catch (e: Exception) {
            Log.e(TAG, "[$id] Failed to load identity", e)
            return null
        }
    }

    /**
     * Saves the KeyPair and Certificate securely to encrypted storage.
     */
    @Synchronized
    fun save(keyPair: KeyPair) {
        try {
            val prefs = getOrInitializePrefs()
            // Both entries go through one editor, so they are applied together. apply writes to
            // disk asynchronously, while the in-memory prefs change at once.
            val privKeyBytes = keyPair.privateKey.encoded
            val privKeyStr = Base64.encodeToString(privKeyBytes, Base64.DEFAULT)

            val certBytes = keyPair.certificate.encoded
            val certificateStr = Base64.encodeToString(certBytes, Base64.DEFAULT)

            prefs.edit()
                .putString(KEY_PRIV, privKeyStr)
                .putString(KEY_CERT, certificateStr)
                .apply()

            // The cache is set only after the edit was applied, so an earlier exception leaves the
            // previous cached pair.
            cachedKeyPair = keyPair
        } catch (e: Exception) {
            Log.e(TAG, "[$id] Failed to save identity", e)
        }
    }

    @Synchronized
    fun delete() {
        // The caches are cleared first so the next call re-creates the prefs instead of using the
        // deleted file.
        cachedKeyPair = null
        val prefs = cachedPrefs
        cachedPrefs = null
        try {
            // Unlike save, this uses commit, which writes before returning, and it empties the
            // open instance's in-memory copy before the file is removed.
            prefs?.edit()?.clear()?.commit()
        } catch (e: Exception) {
            Log.e(TAG, "[$id] Failed to clear cached prefs", e)
        }
        clearPersistentStorage()
    }

    private fun clearPersistentStorage() {
        try {
            // deleteSharedPreferences exists from API 24. Older releases can only empty the file,
            // which stays on disk.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences(fileName)
            } else {
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().commit()
            }
        } catch (e: Exception) {
            Log.e(TAG, "[$id] Critical failure during identity store wipe", e)
        }
    }
}
