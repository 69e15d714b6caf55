package com.ixveza.android.adbeesh.internal.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.ixveza.android.adbeesh.notifications.NotificationFlowConfig
import com.ixveza.android.adbeesh.pairing.AdbPairingService
import com.ixveza.android.adbeesh.pairing.AdbPairingUpdate
import com.ixveza.android.adbeesh.pairing.PairingStage

/**
 * Handles all notification-based rendering and logic for the [AdbPairingService].
 * This object is set as the active [AdbPairingService.PairingDispatcher] by the [NotificationController]
 * before each command it sends.
 */
internal object NotificationDispatcher : AdbPairingService.PairingDispatcher {
    private const val TAG = "ADBeesh:NotificationDispatcher"

    // --- Private Constants for internal logic ---
    private const val REQ_SUBMIT_CODE = 100

    // --- Public Constants for external components ---
    const val ACTION_INPUT = "com.ixveza.android.adbeesh.pairing.action.PROCESS_INPUT"
    /**
     * The same key writes the RemoteInput and reads the typed code back in onHandleInput.
     */
    const val INPUT_KEY = "input_pairing_code"
    const val EXTRA_IMMEDIATE_UI_FEEDBACK = "immediate_ui_feedback"

    /**
     * Id of the session notification currently backing the foreground service; null when not in
     * the foreground.
     */
    private var activeForegroundId: Int? = null
    /**
     * Id of the final notification left posted by onStopSession; decides detach versus remove in
     * onExitForeground.
     */
    private var lastKeptNotificationId: Int? = null

    /**
     * Prepares and pre-populates a session with its configuration.
     *
     * This method should be called by the [NotificationController] before sending
     * a service command. It ensures that the session object already exists and has
     * the correct configuration.
     *
     * @param sessionId The unique ID for the session.
     * @param config The [NotificationFlowConfig] to associate with the session.
     */
    internal fun prepare(sessionId: String, config: NotificationFlowConfig) {
        // Reuse the existing notification session, or create and register a new one.
        val session = AdbPairingService.sessions[sessionId] as? NotificationSession
            ?: NotificationSession(sessionId).also { AdbPairingService.sessions[sessionId] = it }

        // Immediately apply the configuration to the session object.
        session.config = config
    }

    override fun onCreateSession(sessionId: String): AdbPairingService.PairingSession {
        // When the service creates a session, give it our concrete implementation.
        return NotificationSession(sessionId)
    }

    override fun onUpdateSession(
        service: Service,
        session: AdbPairingService.PairingSession,
        payload: Parcelable,
        isForeground: Boolean
    ) {
        val notificationSession = session as NotificationSession
        // A ready Notification payload is shown as is; any other payload, even an empty Bundle,
        // renders from the session's current stage.
        val notification = payload as? Notification ?: render(service, notificationSession).build()
        if (isForeground) {
            val activeFgId = activeForegroundId
            // startForeground runs only when the foreground notification changes to another id;
            // for the same id a notify with that id replaces the content.
            if (activeFgId == null || activeFgId != notificationSession.notificationId) {
                promoteToForeground(service, notificationSession.notificationId, notification)
                activeForegroundId = notificationSession.notificationId
            } else {
                notifyNotification(service, notificationSession.notificationId, notification)
            }
        } else {
            notifyNotification(service, notificationSession.notificationId, notification)
        }
    }

    override fun onPromoteToForeground(service: Service, session: AdbPairingService.PairingSession) {
        val notificationSession = session as NotificationSession
        val notification = render(service, notificationSession).build()
        promoteToForeground(service, notificationSession.notificationId, notification)
        activeForegroundId = notificationSession.notificationId
    }

    override fun onExitForeground(service: Service) {
        // A kept final notification is detached so it outlives the foreground state; otherwise it
        // is removed.
        stopForegroundCompat(service, lastKeptNotificationId != null)
        lastKeptNotificationId = null
        activeForegroundId = null // The service is no longer in the foreground for this session.
    }

    override fun onStopSession(service: Service, session: AdbPairingService.PairingSession, finalPayload: Parcelable?) {
        val notificationSession = session as NotificationSession
        val isSuccessfulTermination = notificationSession.stage == PairingStage.SUCCESS

        // If the session ends in success without an explicit payload, ensure the success UI is rendered.
        if (isSuccessfulTermination && finalPayload == null) {
            notificationSession.stage = PairingStage.SUCCESS
        }

        // The order matters: an explicit Notification wins, a Bundle renders the current stage, a
        // null payload renders only on success, and anything else cancels the notification.
        val notification = when {
            finalPayload is Notification -> finalPayload
            // If there's a payload (even if it's empty), render the final state.
            finalPayload is Bundle -> render(service, notificationSession).build()
            // If the session was a success but no payload was explicitly passed, render the success UI.
            isSuccessfulTermination -> render(service, notificationSession).build()
            else -> null
        }

        val activeFgId = activeForegroundId
        // Only the session whose notification backs the foreground service leaves the foreground;
        // its notification is detached when a final one will be shown.
        if (activeFgId != null && activeFgId == notificationSession.notificationId) {
            stopForegroundCompat(service, keepNotification = notification != null)
            activeForegroundId = null
        }

        if (notification != null) {
            notifyNotification(service, notificationSession.notificationId, notification)
            lastKeptNotificationId = notificationSession.notificationId
        } else {
            cancelNotification(service, notificationSession.notificationId)
            lastKeptNotificationId = null
        }
    }

    override fun onHandleInput(service: Service, intent: Intent, session: AdbPairingService.PairingSession) {
        val notificationSession = session as NotificationSession
        val results = RemoteInput.getResultsFromIntent(intent)
        val code = results?.getCharSequence(INPUT_KEY)?.toString()

        // A missing or blank code is ignored: nothing is sent and the stage stays unchanged.
        if (!code.isNullOrBlank()) {
            // Result code 0, with the code stored under the session's pairingCodeKey; with no
            // receiver the code is not delivered, but the UI still moves on.
            notificationSession.resultReceiver?.send(
                0,
                Bundle().apply { putString(notificationSession.pairingCodeKey, code) }
            )

            // Retrieve the immediate feedback notification from the intent.
            val immediateFeedback =
                intent.getParcelableExtraCompat<Notification>(EXTRA_IMMEDIATE_UI_FEEDBACK)

            // Use the session's stage to update the UI.
            notificationSession.stage = PairingStage.CODE_SUBMITTED

            // Use a safe cast, which works regardless of whether the service is
            // currently in the foreground or not.
            val isForeground =
                (service as? AdbPairingService)?.isSessionForeground(notificationSession.sessionId) == true

            // The feedback notification was prebuilt in buildPairAction; without it, an empty
            // Bundle renders CODE_SUBMITTED from session state.
            onUpdateSession(service, notificationSession, immediateFeedback ?: Bundle(), isForeground)
        }
    }

    /**
     * This object outlives each service instance, so its foreground bookkeeping is cleared here.
     */
    override fun onServiceDestroyed() {
        activeForegroundId = null
        lastKeptNotificationId = null
    }

    // --- Private Helper Methods ---

    private fun render(context: Context, session: NotificationSession): NotificationCompat.Builder {
        val view = NotificationView(context, session.config, session.sessionId, session.requestCodeBase)
        return when (session.stage) {
            PairingStage.SEARCHING -> view.createSearchingNotification()
            PairingStage.AWAITING_CODE -> {
                val pairAction = buildPairAction(context, session, view)
                // An unknown port is shown as 0.
                view.createAwaitingCodeNotification(session.port ?: 0, pairAction)
            }

            PairingStage.CODE_SUBMITTED -> view.createCodeSubmittedNotification()
            PairingStage.PAIRING -> view.createPairingNotification()
            PairingStage.SUCCESS -> view.createSuccessNotification()
            PairingStage.ERROR -> view.createErrorNotification(session.error ?: "Unknown error")
        }
    }

    private fun buildPairAction(
        context: Context,
        session: NotificationSession,
        view: NotificationView,
    ): NotificationCompat.Action? {
        // awaitingCode is called again only to read the button text and input label.
        val temporaryUiConfig = session.config.awaitingCode(AdbPairingUpdate(session.sessionId, session.port))
        val resultReceiver = session.resultReceiver

        // Without a receiver or button text the notification has no reply action.
        if (resultReceiver == null || temporaryUiConfig.actionButtonText == null) {
            return null
        }

        val remoteInput = RemoteInput.Builder(INPUT_KEY)
            .setLabel(temporaryUiConfig.inputLabel ?: "Code")
            .build()

        val intent = Intent(context, AdbPairingService::class.java).apply {
            action = ACTION_INPUT
            putExtra(AdbPairingService.EXTRA_SESSION_ID, session.sessionId)
            putExtra(AdbPairingService.EXTRA_RESULT_RECEIVER, resultReceiver)
            putExtra(EXTRA_IMMEDIATE_UI_FEEDBACK, view.createCodeSubmittedNotification().build())
        }

        // On S and later the PendingIntent must be mutable so the system can add the typed
        // RemoteInput text; FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        val pendingIntentFlags =
            PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // Example: requestCodeBase 2300 gives 2400; the session-hash base keeps other sessions'
        // PendingIntents from replacing this one.
        val requestCode = session.requestCodeBase + REQ_SUBMIT_CODE

        val pendingIntent = PendingIntent.getService(context, requestCode, intent, pendingIntentFlags)

        return NotificationCompat.Action.Builder(0, temporaryUiConfig.actionButtonText, pendingIntent)
            .addRemoteInput(remoteInput)
            .build()
    }

    private fun promoteToForeground(service: Service, id: Int, notification: Notification) {
        // The three-argument startForeground with a service type exists only from Q.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            0
        }
        try {
            if (fgsType != 0) {
                service.startForeground(id, notification, fgsType)
            } else {
                service.startForeground(id, notification)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start foreground service", e)
        }
    }

    private fun notifyNotification(service: Service, id: Int, notification: Notification) {
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification)
    }

    private fun cancelNotification(service: Service, id: Int) {
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
    }

    private fun stopForegroundCompat(service: Service, keepNotification: Boolean) {
        // From N the flag decides detach or remove; before N the boolean true removes the
        // notification.
        val stopFlag = if (keepNotification) Service.STOP_FOREGROUND_DETACH else Service.STOP_FOREGROUND_REMOVE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            service.stopForeground(stopFlag)
        } else {
            @Suppress("DEPRECATION")
            service.stopForeground(!keepNotification)
        }
    }

    // Reads a typed Parcelable extra on every API level.
    private inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(key: String): T? {
        // The typed getParcelableExtra overload exists only from Tiramisu.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getParcelableExtra(key, T::class.java)
        } else {
            @Suppress("DEPRECATION")
            this.getParcelableExtra(key) as? T
        }
    }
}
