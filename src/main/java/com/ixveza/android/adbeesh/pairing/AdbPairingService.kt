/*
 * Keeps ADB pairing sessions in a shared map keyed by session id and hands the real work for each
 * one to a statically registered dispatcher. Each start intent is routed by action. An update
 * creates the session the first time its id is seen, while other actions need an existing session.
 * Intent extras and an optional Bundle payload overwrite session fields before processAction runs
 * the dispatcher callback. At most one session is marked foreground. The dispatcher must be set
 * before intents arrive, and the service stops itself once the map is empty.
 */
package com.ixveza.android.adbeesh.pairing

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.os.ResultReceiver
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class AdbPairingService : Service() {

    /**
     * Open so that onCreateSession can return a subclass. Its fields are overwritten by each
     * incoming intent and live as long as the map entry.
     */
    open class PairingSession(
        val sessionId: String,
        var stage: PairingStage = PairingStage.SEARCHING,
        var port: Int? = null,
        var error: String? = null,
        var resultReceiver: ResultReceiver? = null,
        var pairingCodeKey: String = DEFAULT_PAIRING_CODE_KEY
    )

    /**
     * Receives every session event. Each callback gets the service itself, and onUpdateSession's
     * flag says whether the session is the one currently marked foreground.
     */
    interface PairingDispatcher {
        fun onCreateSession(sessionId: String): PairingSession
        fun onUpdateSession(service: Service, session: PairingSession, payload: Parcelable, isForeground: Boolean)
        fun onPromoteToForeground(service: Service, session: PairingSession)
        fun onExitForeground(service: Service)
        fun onStopSession(service: Service, session: PairingSession, finalPayload: Parcelable?)
        fun onHandleInput(service: Service, intent: Intent, session: PairingSession)
        fun onServiceDestroyed()
    }

    companion object {
        private const val TAG = "ADBeesh:Service"
        /**
         * While this is null, every start intent is logged and dropped.
         */
        @JvmStatic var dispatcher: PairingDispatcher? = null
        /**
         * Action strings are prefixed with this class's fully qualified name.
         */
        private val BASE_ACTION_NAME = AdbPairingService::class.java.name
        
        val ACTION_UPDATE_SESSION = "$BASE_ACTION_NAME.action.UPDATE_SESSION"
        val ACTION_TERMINATE_SESSION = "$BASE_ACTION_NAME.action.TERMINATE_SESSION"

        const val EXTRA_SESSION_DATA = "extra_session_data"
        const val EXTRA_SESSION_ID = "extra_session_id"
        const val EXTRA_RESULT_RECEIVER = "extra_result_receiver"
        const val EXTRA_PAIRING_CODE_KEY = "extra_pairing_code_key"

        // Common Bundle keys
        const val EXTRA_STAGE = "session_stage"
        /**
         * The port is read only when the key is present, so a payload without it keeps the earlier
         * port instead of resetting it to 0.
         */
        const val EXTRA_PORT = "adb_port"
        const val EXTRA_ERROR = "error_message"
        
        // Default keys
        const val DEFAULT_PAIRING_CODE_KEY = "pairing_code"
        
        /**
         * The map is static, so it outlives a single service instance until onDestroy clears it.
         */
        @JvmStatic val sessions = ConcurrentHashMap<String, PairingSession>()
    }

    /**
     * From API 33 this uses the typed lookup. Older APIs use a safe cast, which yields null on a
     * type mismatch.
     */
    private inline fun <reified T: Parcelable> Intent.getParcelableExtraCompat(key: String): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(key, T::class.java)
        } else {
            @Suppress("DEPRECATION") getParcelableExtra(key) as? T
        }
    }

    private inline fun <reified T: Parcelable> Bundle.getParcelableCompat(key: String): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelable(key, T::class.java)
        } else {
            @Suppress("DEPRECATION") getParcelable(key) as? T
        }
    }

    private var foregroundSessionId: String? = null

    internal fun isSessionForeground(sessionId: String): Boolean {
        return foregroundSessionId == sessionId
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system may redeliver a null intent. Every path returns START_NOT_STICKY.
        if (intent == null || intent.action == null) return START_NOT_STICKY

        val action = intent.action!!
        // Intents without an id all fall back to the same empty-string key.
        val sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: ""
        
        val activeDispatcher = dispatcher
        if (activeDispatcher == null) {
            Log.e(TAG, "[$sessionId] No dispatcher registered for $action")
            return START_NOT_STICKY
        }

        // Only an update may create a session. Any other action for an unknown id is ignored.
        val session = when (action) {
            ACTION_UPDATE_SESSION -> sessions.getOrPut(sessionId) { activeDispatcher.onCreateSession(sessionId) }
            else -> sessions[sessionId] ?: return START_NOT_STICKY
        }

        // Update session properties from intent
        intent.getParcelableExtraCompat<ResultReceiver>(EXTRA_RESULT_RECEIVER)?.let { session.resultReceiver = it }
        // Intent extras are applied first, and matching Bundle keys applied afterwards override
        // them.
        intent.getStringExtra(EXTRA_PAIRING_CODE_KEY)?.let { session.pairingCodeKey = it }

        // A Bundle payload may carry further session state
        val data = intent.getParcelableExtraCompat<Parcelable>(EXTRA_SESSION_DATA)
        // A payload that is not a Bundle skips these fields but is still forwarded to the
        // dispatcher.
        if (data is Bundle) {
            // An unrecognised stage name leaves the current stage unchanged.
            data.getString(EXTRA_STAGE)?.let { stageStr -> 
                try { session.stage = PairingStage.valueOf(stageStr) } catch(_: Exception) {}
            }
            if (data.containsKey(EXTRA_PORT)) session.port = data.getInt(EXTRA_PORT)
            data.getString(EXTRA_ERROR)?.let { session.error = it }
            data.getParcelableCompat<ResultReceiver>(EXTRA_RESULT_RECEIVER)?.let { session.resultReceiver = it }
            data.getString(EXTRA_PAIRING_CODE_KEY)?.let { session.pairingCodeKey = it }
        }

        return processAction(activeDispatcher, action, session, data, intent)
    }

    private fun processAction(dispatcher: PairingDispatcher, action: String, session: PairingSession, payload: Parcelable?, intent: Intent): Int {
        Log.d(TAG, "processAction: action=$action session=${session.sessionId} stage=${session.stage}")

        when (action) {
            ACTION_UPDATE_SESSION -> {
                // The first update that arrives while nothing is foreground claims it, even if it
                // carries no payload.
                if (foregroundSessionId == null) foregroundSessionId = session.sessionId
                payload?.let { dispatcher.onUpdateSession(this, session, it, foregroundSessionId == session.sessionId) }
            }
            ACTION_TERMINATE_SESSION -> {
                val sessionId = session.sessionId
                // Captured before removal, since the map entry is gone afterwards.
                val wasForeground = foregroundSessionId == sessionId
                // The stop callback runs while the session is still in the map.
                dispatcher.onStopSession(this, session, payload)
                sessions.remove(sessionId)

                if (wasForeground) {
                    // Hash-map key order decides which session is next, not the order the sessions
                    // arrived in.
                    foregroundSessionId = sessions.keys.firstOrNull()
                    // If no session remains, or the chosen one has already vanished, the
                    // dispatcher is told to leave the foreground.
                    foregroundSessionId?.let { nextId -> sessions[nextId]?.let { dispatcher.onPromoteToForeground(this@AdbPairingService, it) } }
                        ?: dispatcher.onExitForeground(this@AdbPairingService)
                }
            }
            else -> dispatcher.onHandleInput(this, intent, session)
        }

        // For example, terminating the last session empties the map and stops the service.
        if (sessions.isEmpty()) stopSelf()
        return START_NOT_STICKY
    }

    /**
     * Start-only service, so binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        dispatcher?.onServiceDestroyed()
        // Clearing the shared map keeps old sessions from carrying over into a later instance.
        sessions.clear()
        super.onDestroy()
    }
}
