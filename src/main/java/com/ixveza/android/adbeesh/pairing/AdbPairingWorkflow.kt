/*
 * Broadcasts each pairing event to every registered callback in the order they were added, and
 * forwards pairing-code requests to one provider. Instances come only from Builder, whose build
 * step requires a provider.
 */
package com.ixveza.android.adbeesh.pairing

class AdbPairingWorkflow private constructor(
    internal val provider: AdbPairingCodeProvider,
    private val callbacks: List<AdbPairingCallback>,
) {
    fun onPairingStarted(sessionId: String) {
        callbacks.forEach { it.onPairingStarted(sessionId) }
    }

    fun onPortFound(sessionId: String, port: Int) {
        callbacks.forEach { it.onPortFound(sessionId, port) }
    }

    fun onPairingHandshakeStarted(sessionId: String) {
        callbacks.forEach { it.onPairingHandshakeStarted(sessionId) }
    }

    fun onPairingSuccess(sessionId: String) {
        callbacks.forEach { it.onPairingSuccess(sessionId) }
    }

    fun onPairingError(sessionId: String, error: String) {
        callbacks.forEach { it.onPairingError(sessionId, error) }
    }

    /**
     * Suspends until the provider answers; a null result is passed straight back to the caller.
     */
    suspend fun provideCode(sessionId: String, port: Int): String? =
        provider.provideCode(sessionId, port)

    class Builder {
        private var provider: AdbPairingCodeProvider? = null
        private val callbacks = mutableListOf<AdbPairingCallback>()

        fun withCodeProvider(provider: AdbPairingCodeProvider) = apply {
            this.provider = provider
        }

        fun addCallback(callback: AdbPairingCallback) = apply {
            callbacks += callback
        }

        // Throws IllegalStateException when no provider was set; the callback list is copied, so
        // later addCallback calls on this builder do not reach the built workflow.
        fun build(): AdbPairingWorkflow =
            AdbPairingWorkflow(
                provider = checkNotNull(provider) { "AdbPairingCodeProvider must be set" },
                callbacks = callbacks.toList(),
            )
    }
}
