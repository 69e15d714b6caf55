/*
 * Produces the NotificationConfig shown at each pairing stage. Each stage method builds a fixed
 * default and passes it, with the update, to customise. With no action for that stage, customise
 * returns the default untouched. Otherwise it seeds a NotificationConfig.Builder with the default,
 * runs the caller's action against that builder with the update, and builds the result. The id,
 * request-code and channel properties are only carried here; this class's own methods do not read
 * them. No state is kept between calls, so the stage methods can be called in any order.
 */
package com.ixveza.android.adbeesh.notifications

import androidx.annotation.DrawableRes
import com.ixveza.android.adbeesh.pairing.AdbPairingUpdate

/**
 * Configuration of the pairing notification flow: its ids, its channel, and the notification shown
 * at each stage.
 *
 * Each stage starts from a default [NotificationConfig]; a stage's [AdbeeshNotificationAction]
 * then customises it for the given update through the [NotificationUiBuilder] DSL.
 *
 * @property notificationId A fixed notification id, or `null` to derive one per session.
 */
public class NotificationFlowConfig(
    public val notificationId: Int? = null,
    public val baseNotificationId: Int = 7300,
    public val baseRequestCode: Int = 2300,
    public val notificationChannelId: String = "adbeesh_pairing",
    public val notificationChannelName: String = "ADB pairing",
    private val searchingAction: AdbeeshNotificationAction? = null,
    private val awaitingCodeAction: AdbeeshNotificationAction? = null,
    private val codeSubmittedAction: AdbeeshNotificationAction? = null,
    private val pairingAction: AdbeeshNotificationAction? = null,
    private val successAction: AdbeeshNotificationAction? = null,
    private val errorAction: AdbeeshNotificationAction? = null,
) {
    public fun searching(update: AdbPairingUpdate): NotificationConfig = searchingAction.customise(
        update,
        NotificationConfig(
            title = "Searching for Wireless debugging",
            text = "Open Wireless debugging and tap \"Pair device with pairing code\"",
            settingsButtonText = SETTINGS_BUTTON_TEXT,
        ),
    )

    /**
     * The port comes from the update, so the text reads e.g. "Pairing service found on port
     * 37123". Only this stage's default has an action button and an input label, which is where
     * the user types the code.
     */
    public fun awaitingCode(update: AdbPairingUpdate): NotificationConfig = awaitingCodeAction.customise(
        update,
        NotificationConfig(
            title = "Enter the pairing code",
            text = "Pairing service found on port ${update.port}",
            actionButtonText = "Enter code",
            settingsButtonText = SETTINGS_BUTTON_TEXT,
            inputLabel = "Pairing code",
        ),
    )

    public fun codeSubmitted(update: AdbPairingUpdate): NotificationConfig = codeSubmittedAction.customise(
        update,
        NotificationConfig(title = "Code submitted", text = "Checking the pairing code"),
    )

    public fun pairing(update: AdbPairingUpdate): NotificationConfig = pairingAction.customise(
        update,
        NotificationConfig(title = "Pairing", text = "Pairing with Wireless debugging"),
    )

    public fun success(update: AdbPairingUpdate): NotificationConfig = successAction.customise(
        update,
        NotificationConfig(title = "Paired", text = "Paired with Wireless debugging"),
    )

    /**
     * Falls back to "Unknown error" when the update has no error text. A custom errorAction sees
     * the same update, so update.error may still be null there.
     */
    public fun error(update: AdbPairingUpdate): NotificationConfig = errorAction.customise(
        update,
        NotificationConfig(title = "Pairing failed", text = update.error ?: "Unknown error"),
    )

    /** Runs the caller's action on a builder seeded from the stage's default. */
    private fun AdbeeshNotificationAction?.customise(
        update: AdbPairingUpdate,
        default: NotificationConfig,
    ): NotificationConfig {
        // With no action for the stage, the default is returned as is and no builder is made.
        val action = this ?: return default
        val builder = NotificationConfig.Builder(default)
        // configure is declared inside the action as an extension on the builder, so with(action)
        // brings it into scope and the caller's lambda runs with the builder as its receiver. That
        // is how the tests can assign title and actionButtonText directly.
        with(action) { builder.configure(update) }
        // Whatever the action leaves unset keeps the seeded default, e.g. an action that sets only
        // the title keeps the default text.
        return builder.build()
    }

    public companion object {
        @DrawableRes
        public val DEFAULT_SMALL_ICON: Int = android.R.drawable.stat_notify_sync

        /**
         * Used only by the searching and awaiting-code defaults; the later stages show no settings
         * button.
         */
        private const val SETTINGS_BUTTON_TEXT = "Open settings"
    }
}
