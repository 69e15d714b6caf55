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

    /**
     * Every property starts with the value from base. The properties are nullable so they fit
     * NotificationUiBuilder.
     */
    public class Builder(private val base: NotificationConfig) : NotificationUiBuilder {
        public override var title: String? = base.title
        public override var text: String? = base.text
        public override var bigText: String? = base.bigText
        public override var actionButtonText: String? = base.actionButtonText
        public override var settingsButtonText: String? = base.settingsButtonText
        public override var inputLabel: String? = base.inputLabel
        @DrawableRes public override var smallIconRes: Int? = base.smallIconRes
        public override var showOpenSettingsButton: Boolean? = base.showOpenSettingsButton

        /**
         * A property set to null falls back to the base value. So if base.bigText is "x", setting
         * bigText to null still builds "x", and an optional field set in base cannot be cleared
         * here.
         */
        public fun build(): NotificationConfig = NotificationConfig(
            title = this@Builder.title ?: base.title,
            text = this@Builder.text ?: base.text,
            bigText = this@Builder.bigText ?: base.bigText,
            actionButtonText = this@Builder.actionButtonText ?: base.actionButtonText,
            settingsButtonText = this@Builder.settingsButtonText ?: base.settingsButtonText,
            inputLabel = this@Builder.inputLabel ?: base.inputLabel,
            smallIconRes = this@Builder.smallIconRes ?: base.smallIconRes,
            showOpenSettingsButton = this@Builder.showOpenSettingsButton ?: base.showOpenSettingsButton,
        )
    }
}
