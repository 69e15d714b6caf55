package com.ixveza.android.adbeesh.internal.notifications

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import com.ixveza.android.adbeesh.notifications.NotificationFlowConfig
import com.ixveza.android.adbeesh.pairing.AdbPairingService
import com.ixveza.android.adbeesh.pairing.PairingStage

/**
 * A helper singleton to construct and send commands to the notification-based [AdbPairingService].
 *
 * This object acts as the API for the 'notifications' module, handling the boilerplate of creating
 * Intents and managing the session lifecycle. It should be the primary entry point for initiating
 * or updating a notification pairing session.
 */
internal object NotificationController {

    /**
     * Sends an update to a running pairing session.
     *
     * This method starts the [AdbPairingService] if it's not already running and sends the session data
     * via an Intent. The service will then delegate to [NotificationDispatcher] to update the
     * notification view (e.g., from "Searching" to "Awaiting Code").
     *
     * @param context The application context.
     * @param sessionId A unique identifier for the pairing session.
     * @param config The notification configuration, which defines the appearance of each stage.
     * @param stage The new stage of the pairing flow to transition to.
     * @param port The discovered port, required for the [PairingStage.AWAITING_CODE] stage.
     * @param receiver The receiver for the user-submitted code.
     * @param pairingCodeKey The key for sending the code data back via the receiver.
     * @param error The error message shown in the [PairingStage.ERROR] stage.
     */
    fun update(
        context: Context,
        sessionId: String,
        config: NotificationFlowConfig,
        stage: PairingStage,
        port: Int? = null,
        receiver: Parcelable? = null,
        pairingCodeKey: String? = null,
        error: String? = null
    ) {
        // Bundle allows us to send generic data through the Service layer.
        val sessionData = Bundle().apply {
            // The stage travels as its enum name; null arguments are left out of the bundle
            // entirely, so the service sees a missing key rather than a null value.
            putString(AdbPairingService.EXTRA_STAGE, stage.name)
            port?.let { putInt(AdbPairingService.EXTRA_PORT, it) }
            receiver?.let { putParcelable(AdbPairingService.EXTRA_RESULT_RECEIVER, it) }
            pairingCodeKey?.let { putString(AdbPairingService.EXTRA_PAIRING_CODE_KEY, it) }
            error?.let { putString(AdbPairingService.EXTRA_ERROR, it) }
        }
        send(context, sessionId, config, AdbPairingService.ACTION_UPDATE_SESSION, sessionData)
    }

    /**
     * Terminates a pairing session, optionally showing a final status message.
     *
     * This terminates the session in the [AdbPairingService] and can leave a final notification
     * (e.g., "Success" or "Error") that the user can dismiss.
     *
     * @param context The application context.
     * @param sessionId The ID of the session to terminate.
     * @param config The notification configuration for the final status message.
     * @param stage An optional final stage (e.g., SUCCESS or ERROR) to display in a persistent notification.
     */
    fun terminate(
        context: Context,
        sessionId: String,
        config: NotificationFlowConfig,
        stage: PairingStage? = null
    ) {
        // With no final stage the data is null, so the intent carries a null "extra_session_data"
        // and no final status to show.
        val sessionData = stage?.let {
            Bundle().apply {
                putString(AdbPairingService.EXTRA_STAGE, it.name)
            }
        }
        send(context, sessionId, config, AdbPairingService.ACTION_TERMINATE_SESSION, sessionData)
    }

    /**
     * The private, central method for sending work to the [AdbPairingService] via an Intent.
     */
    private fun send(
        context: Context,
        sessionId: String,
        config: NotificationFlowConfig,
        action: String,
        data: Parcelable?
    ) {
        // Dispatcher and session are set up synchronously before the intent is sent, because
        // service delivery is asynchronous; the service then finds the session already registered
        // with this config.
        AdbPairingService.dispatcher = NotificationDispatcher

        // Prepare the dispatcher with the config for this session.
        NotificationDispatcher.prepare(sessionId, config)
        val intent = Intent(context, AdbPairingService::class.java).apply {
            this.action = action
            putExtra(AdbPairingService.EXTRA_SESSION_ID, sessionId)
            putExtra(AdbPairingService.EXTRA_SESSION_DATA, data)
        }

        // Updates start the service in the foreground on Android O and later.
        if (action == AdbPairingService.ACTION_UPDATE_SESSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started with startForegroundService must call startForeground soon after,
            // which only updates do; terminate uses plain startService and never promotes.
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
