/*
 * Shows pairing progress by turning each pairing callback event into a NotificationController call
 * for the session id it receives. Start, port discovery and handshake call update with the
 * SEARCHING, AWAITING_CODE and PAIRING stages. Success calls terminate with SUCCESS. All calls
 * share the context and flow config given at construction.
 */
package com.ixveza.android.adbeesh.notifications

import android.content.Context
import com.ixveza.android.adbeesh.internal.notifications.NotificationController
import com.ixveza.android.adbeesh.pairing.AdbPairingCallback
import com.ixveza.android.adbeesh.pairing.PairingStage

/**
 * Callback implementation that uses notifications to show pairing progress.
 */
public class NotificationCallback(
    private val context: Context,
    private val config: NotificationFlowConfig = NotificationFlowConfig()
) : AdbPairingCallback {

    override fun onPairingStarted(sessionId: String) {
        NotificationController.update(context, sessionId, config, PairingStage.SEARCHING)
    }

    override fun onPortFound(sessionId: String, port: Int) {
        // Of these events, only this one forwards a port to the controller, along with the
        // AWAITING_CODE stage.
        NotificationController.update(context, sessionId, config, PairingStage.AWAITING_CODE, port)
    }

    override fun onPairingHandshakeStarted(sessionId: String) {
        NotificationController.update(context, sessionId, config, PairingStage.PAIRING)
    }

    override fun onPairingSuccess(sessionId: String) {
        // Success is the only event in this class that calls terminate, and it passes the stage by
        // name.
        NotificationController.terminate(context, sessionId, config, stage = PairingStage.SUCCESS)
    }

    /**
     * Errors use update instead of terminate, and pass the error text as the error argument.
     */
    override fun onPairingError(sessionId: String, error: String) {
        NotificationController.update(context, sessionId, config, PairingStage.ERROR, error = error)
    }
}
