/*
 * Pairs this app with a device's wireless debugging service and later opens authenticated sessions
 * with the stored key pair. A saved identity is the only marker of being paired: syncIdentity
 * loads it and publishes PAIRED, ensurePaired runs discovery, code entry and handshake before
 * saving it, and openSession connects with it. workflowMutex lets one pairing workflow run at a
 * time, while pairingMutex keeps identity loads, saves and deletes from overlapping. unpair and
 * close cancel a running workflow through pairingJob.
 */
package com.ixveza.android.adbeesh.internal

import android.content.Context
import android.util.Log
import com.ixveza.android.adbeesh.config.AdbSessionConfig
import com.ixveza.android.adbeesh.exceptions.AdbAuthenticationException
import com.ixveza.android.adbeesh.exceptions.AdbException
import com.ixveza.android.adbeesh.exceptions.AdbNotPairedException
import com.ixveza.android.adbeesh.exceptions.AdbTimeoutException
import com.ixveza.android.adbeesh.internal.connection.AdbClient
import com.ixveza.android.adbeesh.internal.connection.AdbSessionImpl
import com.ixveza.android.adbeesh.internal.discovery.Scanner
import com.ixveza.android.adbeesh.internal.discovery.ServiceType
import com.ixveza.android.adbeesh.internal.security.CertificateFactory
import com.ixveza.android.adbeesh.internal.security.IdentityStore
import com.ixveza.android.adbeesh.internal.security.KeyPair
import com.ixveza.android.adbeesh.pairing.AdbPairing
import com.ixveza.android.adbeesh.pairing.AdbPairingStatus
import com.ixveza.android.adbeesh.pairing.AdbPairingWorkflow
import com.ixveza.android.adbeesh.runtime.AdbSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AdbPairingImpl(
    context: Context,
    override val id: String,
    internal val config: AdbSessionConfig,
    private val externalScope: CoroutineScope? = null
) : AdbPairing {

    /**
     * Without an external scope, an owned scope with a SupervisorJob is created, so one failing
     * child does not cancel the others; close cancels only this owned scope.
     */
    private val scope: CoroutineScope = externalScope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    private val appContext = context.applicationContext
    private val identityStore = IdentityStore(appContext, id)
    internal val _status = MutableStateFlow(AdbPairingStatus.IDLE)
    override val status: StateFlow<AdbPairingStatus> = _status.asStateFlow()
    internal val scanner = Scanner(appContext)
    /**
     * The workflow holds workflowMutex and takes pairingMutex only briefly, so unpair can delete
     * the identity while a workflow waits for a code.
     */
    internal val pairingMutex = Mutex()
    private val workflowMutex = Mutex()
    
    /**
     * Holds the Job of the running workflow so unpair and close can cancel it from any thread;
     * Volatile makes the write visible to them.
     */
    @Volatile
    private var pairingJob: Job? = null

    init {
        // Loads any stored identity in the background so status becomes PAIRED without a call to
        // ensurePaired.
        scope.launch(Dispatchers.IO) { syncIdentity() }
    }

    /**
     * Returns the stored key pair or null; it only ever moves status to PAIRED and never resets
     * it.
     */
    private suspend fun syncIdentity(): KeyPair? {
        return pairingMutex.withLock {
            val identity = identityStore.load()
            if (identity != null) {
                _status.value = AdbPairingStatus.PAIRED
            }
            identity
        }
    }

    override suspend fun ensurePaired(workflow: AdbPairingWorkflow) {
        scope.ensureActive()
        // The work runs as an async in the class scope and is awaited, so exceptions reach the
        // caller and cancelling pairingJob stops it.
        scope.async(Dispatchers.IO) {
            workflowMutex.withLock {
                // Checked again under workflowMutex, so a second caller that waited for the lock
                // returns once the first has saved an identity.
                if (syncIdentity() != null) {
                    Log.d(TAG, "[$id] Identity already exists, skipping workflow")
                    return@withLock
                }

                pairingJob = coroutineContext[Job]
                try {
                    val keyPair = getOrCreateKeyPair()
                    val resolved = config.resolve(appContext)
                    // A null deviceName throws here, inside the try, so it ends in the ERROR path.
                    val client = AdbClient(keyPair, resolved.deviceName!!)
                    
                    _status.value = AdbPairingStatus.DISCOVERING
                    workflow.onPairingStarted(id)
                    Log.d(TAG, "[$id] Starting discovery")
                    
                    supervisorScope {
                        // Replay of one lets the timed wait and the port-following collector share
                        // a single discovery, and the late collector still gets the latest
                        // service.
                        val pairingPortFlow = scanner.discover(ServiceType.TLS_PAIRING)
                            .shareIn(this, SharingStarted.WhileSubscribed(), 1)

                        val firstService = withTimeoutOrNull(config.handshakeTimeoutMs) {
                            pairingPortFlow.first()
                        } ?: throw AdbTimeoutException("Pairing timed out: No device found")

                        var currentService = firstService
                        _status.value = AdbPairingStatus.AWAITING_CODE
                        workflow.onPortFound(id, firstService.port)

                        // Keep following port changes while the user enters the code
                        val portUpdateJob = launch { 
                            // Because of the replay, the first service is delivered again, so
                            // onPortFound may fire twice for the same port.
                            pairingPortFlow.collect { 
                                currentService = it
                                workflow.onPortFound(id, it.port) 
                            } 
                        }
                        
                        // Later port changes reach the user through onPortFound; the handshake
                        // uses currentService as it stands once the code returns.
                        val code = workflow.provideCode(id, currentService.port)
                        // A null code counts as a user cancel and goes through the generic error
                        // path below.
                        if (code == null) throw AdbException("Pairing cancelled by user")
                        
                        portUpdateJob.cancel()
                        
                        Log.d(TAG, "[$id] Code received, handshaking...")
                        _status.value = AdbPairingStatus.PAIRING
                        workflow.onPairingHandshakeStarted(id)

                        // A service without a resolved host falls back to the loopback address.
                        val host = currentService.host?.hostAddress ?: "127.0.0.1"
                        val success = withTimeoutOrNull(config.handshakeTimeoutMs) {
                            client.pair(host, currentService.port, code)
                        } ?: throw AdbTimeoutException("Pairing timed out during handshake")

                        // false means the device rejected the code; status and callback are set
                        // here, and the matching catch only rethrows.
                        if (!success) {
                            _status.value = AdbPairingStatus.ERROR
                            workflow.onPairingError(id, "Rejected by device")
                            throw AdbAuthenticationException("Pairing failed")
                        }
                        
                        // Saving under pairingMutex keeps a concurrent unpair from deleting
                        // between the save and the PAIRED status.
                        pairingMutex.withLock {
                            identityStore.save(keyPair)
                            _status.value = AdbPairingStatus.PAIRED
                            workflow.onPairingSuccess(id)
                        }
                        // Ends the sharing coroutine, which would keep supervisorScope waiting.
                        coroutineContext.cancelChildren()
                    }
                } catch (e: CancellationException) {
                    // Cancellation resets status to IDLE without onPairingError; timeouts return
                    // null from withTimeoutOrNull instead and take the AdbTimeoutException path.
                    _status.value = AdbPairingStatus.IDLE
                    throw e
                } catch (e: AdbAuthenticationException) {
                    // A rejected code was already reported as "Rejected by device".
                    throw e
                } catch (e: Exception) {
                    _status.value = AdbPairingStatus.ERROR
                    workflow.onPairingError(id, e.message ?: "Unknown error")
                    throw e
                } finally {
                    // Cleared so a later unpair or close does not cancel a finished job.
                    pairingJob = null
                }
            }
        }.await()
    }

    /**
     * Needs a stored identity; the whole discovery and connect search is bounded by timeoutMs.
     */
    override suspend fun openSession(timeoutMs: Long): AdbSession = withContext(Dispatchers.IO) {
        val keyPair = syncIdentity() ?: throw AdbNotPairedException("Device not paired for ID: $id")
        val resolved = config.resolve(appContext)
        val client = AdbClient(keyPair, resolved.deviceName!!)
        
        try {
            // Services without a host, or where connect returns null, are skipped, and the first
            // non-null connection wins; exceptions from connect propagate.
            val kadb = withTimeoutOrNull(timeoutMs) {
                scanner.discover(ServiceType.TLS_CONNECT)
                    .mapNotNull { service -> service.host?.hostAddress?.let { client.connect(it, service.port) } }
                    .first()
            } ?: throw AdbTimeoutException("Could not connect")

            AdbSessionImpl(kadb)
        } catch (e: AdbAuthenticationException) {
            Log.w(TAG, "[$id] Authentication failure (pairing might be revoked), wiping identity")
            // Wiping the identity makes the next ensurePaired run the full workflow.
            unpair()
            throw e
        }
    }

    override fun unpair() {
        pairingJob?.cancel()
        // NonCancellable detaches the deletion from the scope's job, so a following close does not
        // stop it; unpair returns before the delete finishes.
        scope.launch(Dispatchers.IO + NonCancellable) {
            pairingMutex.withLock {
                _status.value = AdbPairingStatus.IDLE
                identityStore.delete()
            }
        }
    }

    override fun close() {
        pairingJob?.cancel()
        if (externalScope == null) {
            scope.cancel()
        }
    }

    /**
     * Reuses a stored pair or generates a new one from certificateSubject; a new pair is saved
     * only after a successful handshake.
     */
    private fun getOrCreateKeyPair(): KeyPair {
        identityStore.load()?.let { return it }
        val resolved = config.resolve(appContext)
        return CertificateFactory.generateKeyPair(resolved.certificateSubject!!)
    }

    companion object { private const val TAG = "ADBeesh:Pairing" }
}
