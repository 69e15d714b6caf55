package com.ixveza.android.adbeesh.internal.notifications

import com.ixveza.android.adbeesh.notifications.NotificationFlowConfig
import com.ixveza.android.adbeesh.pairing.AdbPairingService

/**
 * The concrete implementation of a [AdbPairingService.PairingSession] for notification-based flows.
 * It holds the state and configuration specific to a single notification pairing session.
 */
internal class NotificationSession(
    sessionId: String
) : AdbPairingService.PairingSession(sessionId) {

    /** The notification configuration for this session. */
    var config: NotificationFlowConfig = NotificationFlowConfig()

    /** The notification ID: the configured one, or one derived from the base ID and the session ID. */
    val notificationId: Int
        get() = config.notificationId
            ?: (config.baseNotificationId + (sessionId.hashCode() and 0xFFFF))

    /** The base request code for PendingIntents, derived from the session ID. */
    val requestCodeBase: Int
        get() = config.baseRequestCode + (sessionId.hashCode() and 0xFFFF)
}
