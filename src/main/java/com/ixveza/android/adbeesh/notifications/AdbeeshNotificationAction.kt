package com.ixveza.android.adbeesh.notifications

import com.ixveza.android.adbeesh.pairing.AdbPairingUpdate

/**
 * Allows external code to modify notification configuration before it's displayed.
 */
public fun interface AdbeeshNotificationAction {
    /**
     * Runs with the builder as receiver, so the action can set its properties directly for each
     * pairing update.
     */
    public fun NotificationUiBuilder.configure(update: AdbPairingUpdate)
}
