/*
 * Holds the title, text, button labels, input label, icon and settings-button flag for one
 * notification, with defaults for the optional fields. Builder starts each NotificationUiBuilder
 * property at the matching value of a base config and lets callers overwrite it. build then makes
 * a new config from those values. Any property set back to null falls back to the base value, so
 * title and text can never come out null.
 */
package com.ixveza.android.adbeesh.notifications

import androidx.annotation.DrawableRes

/**
 * Configuration for a notification.
 */
public data class NotificationConfig(
    val title: String,
    val text: String,
    val bigText: String? = null,
    val actionButtonText: String? = null,
    val settingsButtonText: String? = null,
    val inputLabel: String? = null,
    @DrawableRes val smallIconRes: Int = NotificationFlowConfig.DEFAULT_SMALL_ICON,
    val showOpenSettingsButton: Boolean = true,
) {

    public class Builder(private val base: NotificationConfig) : NotificationUiBuilder {
        public override var title: String? = base.title
        public override var text: String? = base.text
        public override var bigText: String? = base.bigText
        public override var actionButtonText: String? = base.actionButtonText
        public override var settingsButtonText: String? = base.settingsButtonText
        public override var inputLabel: String? = base.inputLabel
        /**
         * This is a nullable Int to match the builder interface; setting it to null makes build
         * use base.smallIconRes.
         */
        @DrawableRes public override var smallIconRes: Int? = base.smallIconRes
        public override var showOpenSettingsButton: Boolean? = base.showOpenSettingsButton

        /**
         * For example, with a base title "A", setting title = null and text = "B" builds a config
         * with title "A" and text "B".
         */
        public fun build(): NotificationConfig = NotificationConfig(
            title = title ?: base.title,
            text = text ?: base.text,
            bigText = bigText ?: base.bigText,
            actionButtonText = actionButtonText ?: base.actionButtonText,
            settingsButtonText = settingsButtonText ?: base.settingsButtonText,
            inputLabel = inputLabel ?: base.inputLabel,
            smallIconRes = smallIconRes ?: base.smallIconRes,
            showOpenSettingsButton = showOpenSettingsButton ?: base.showOpenSettingsButton,
        )
    }
}
