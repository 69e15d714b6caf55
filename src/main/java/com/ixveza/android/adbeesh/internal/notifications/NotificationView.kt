/*
 * Builds the pairing notifications for one session. Each public create method asks the
 * NotificationFlowConfig for its stage's title, text and icon, passing an AdbPairingUpdate stamped
 * with this sessionId, and hands the result to render, which returns a NotificationCompat.Builder
 * without posting it. The channel is created once in init, so on API 26+ it exists before any
 * builder uses its id. Builders are ongoing by default, and only the success and error stages turn
 * that off. When a stage's config asks for it, render adds a button and a content tap that open
 * wireless debugging settings, or developer options if that screen can't be resolved.
 */
package com.ixveza.android.adbeesh.internal.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.ixveza.android.adbeesh.notifications.NotificationConfig
import com.ixveza.android.adbeesh.notifications.NotificationFlowConfig
import com.ixveza.android.adbeesh.pairing.AdbPairingUpdate

/**
 * requestCodeBase offsets the PendingIntent request codes. For example, a base of 100 yields 101
 * and 102 for the two settings intents, which keeps them apart from instances that use another
 * base.
 */
internal class NotificationView(
    private val context: Context,
    private val config: NotificationFlowConfig,
    private val sessionId: String,
    private val requestCodeBase: Int
) {

    init {
        // Runs on construction so the channel id used by every builder already exists. On API 26+,
        // creating a channel whose id already exists keeps the settings the user has changed.
        createNotificationChannel()
    }

    /**
     * Creates the high-importance notification channel used for pairing, without sound or vibration.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                config.notificationChannelId,
                config.notificationChannelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setShowBadge(true)
                // A null sound with null attributes silences the channel even at high importance,
                // so heads-up alerts appear without a tone.
                setSound(null, null)
                enableVibration(false)
            }

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * Every stage gets an update carrying this sessionId. Only the awaiting-code stage passes a
     * port and only the error stage passes a message; the other fields stay null.
     */
    private fun update(port: Int? = null, error: String? = null) = AdbPairingUpdate(
        sessionId = sessionId,
        port = port,
        error = error
    )
    /**
     * Uses REQ_SETTINGS_INITIAL, which is also render's default, so the settings intents of every
     * stage except awaiting-code share this request code.
     */
    fun createSearchingNotification(): NotificationCompat.Builder =
        render(
            ui = config.searching(update()),
            settingsReqCode = REQ_SETTINGS_INITIAL
        )

    /* Awaiting code. Optionally adds the given action button. */
    fun createAwaitingCodeNotification(port: Int, action: NotificationCompat.Action? = null): NotificationCompat.Builder =
        render(
            ui = config.awaitingCode(update(port = port)),
            settingsReqCode = REQ_SETTINGS_AWAITING,
            action = action
        )

    /**
     * An indeterminate bar (max and progress both 0) marks this stage as in progress, and the
     * pairing stage below does the same.
     */
    fun createCodeSubmittedNotification(): NotificationCompat.Builder {
        return render(config.codeSubmitted(update()))
            .setProgress(0, 0, true)
    }

    fun createPairingNotification(): NotificationCompat.Builder {
        return render(config.pairing(update()))
            .setProgress(0, 0, true)
    }

    /**
     * Overrides render's setOngoing(true) so the final result can be swiped away; the error stage
     * does the same.
     */
    fun createSuccessNotification(): NotificationCompat.Builder =
        render(config.success(update()))
            .setOngoing(false)

    fun createErrorNotification(error: String): NotificationCompat.Builder =
        render(config.error(update(error = error)))
            .setOngoing(false)


    private fun render(
        ui: NotificationConfig,
        settingsReqCode: Int = REQ_SETTINGS_INITIAL,
        action: NotificationCompat.Action? = null
    ): NotificationCompat.Builder {
        // On API 26+ the channel's importance decides how the notification alerts, while
        // PRIORITY_MAX applies on older releases.
        val builder = NotificationCompat.Builder(context, config.notificationChannelId)
            .setSmallIcon(ui.smallIconRes)
            .setContentTitle(ui.title)
            .setContentText(ui.text)
            .setOngoing(true)                          // non-dismissable
            .setPriority(NotificationCompat.PRIORITY_MAX)  // appears on top

            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // Sets the expanded text only when the stage supplies bigText; otherwise only the
        // collapsed text shows.
        ui.bigText?.let {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(it))
        }

        action?.let {
            builder.addAction(it)
        }

        val settingsBtnText = ui.settingsButtonText
        // Needs both the flag and a label. If either is missing, no settings action or content
        // intent is set, so tapping the notification does nothing.
        if (ui.showOpenSettingsButton && settingsBtnText != null) {
            // Icon 0 gives the action no icon.
            builder.addAction(
                0,
                settingsBtnText,
                createSettingsPendingIntent(settingsReqCode)
            )
            // Also make the whole notification tappable to open settings
            builder.setContentIntent(createSettingsPendingIntent(settingsReqCode))
        }

        return builder
    }

    // --- Intent Builders ---

    private fun createSettingsPendingIntent(requestId: Int): PendingIntent {
        // The intent is launched from a notification rather than from an activity, so it is given
        // its own task.
        val intent = Intent("android.settings.WIFI_ADB_SETTINGS").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Fall back to developer options when wireless debugging settings can't be resolved
        val resolvedIntent = intent.takeIf {
            // resolveActivity returns null when no activity handles the action, and that null
            // selects the developer options fallback.
            context.packageManager.resolveActivity(it, 0) != null
        }
            ?: Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

        // FLAG_IMMUTABLE stops the receiver from changing the intent. FLAG_UPDATE_CURRENT updates
        // an existing PendingIntent with the same request code, so repeated renders reuse one per
        // code.
        return PendingIntent.getActivity(
            context,
            requestCodeBase + requestId,
            resolvedIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    companion object {
        /**
         * These values are added to requestCodeBase and keep the searching and awaiting-code
         * settings intents distinct.
         */
        private const val REQ_SETTINGS_INITIAL = 1
        private const val REQ_SETTINGS_AWAITING = 2
    }

}
