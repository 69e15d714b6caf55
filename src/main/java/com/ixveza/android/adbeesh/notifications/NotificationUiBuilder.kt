/*
 * Describes the settings a caller can give the pairing notification: its texts, a small icon
 * resource and whether an open-settings button appears. Each property has a matching function that
 * assigns it and returns this same builder, so settings can be chained or set directly.
 */
package com.ixveza.android.adbeesh.notifications

import androidx.annotation.DrawableRes

/**
 * Public API for customizing the pairing notification.
 */
@AdbeeshNotificationDsl
public interface NotificationUiBuilder {
    public var title: String?
    public var text: String?
    public var bigText: String?
    public var actionButtonText: String?
    public var settingsButtonText: String?
    public var inputLabel: String?

    @get:DrawableRes
    @set:DrawableRes
    public var smallIconRes: Int?
    public var showOpenSettingsButton: Boolean?

    public fun title(value: String?): NotificationUiBuilder = apply { title = value }
    public fun text(value: String?): NotificationUiBuilder = apply { text = value }
    public fun bigText(value: String?): NotificationUiBuilder = apply { bigText = value }
    public fun actionButtonText(value: String?): NotificationUiBuilder = apply { actionButtonText = value }
    public fun settingsButtonText(value: String?): NotificationUiBuilder = apply { settingsButtonText = value }
    public fun inputLabel(value: String?): NotificationUiBuilder = apply { inputLabel = value }
    /**
     * The drawable-resource annotation on this parameter and on the property accessors lets lint
     * flag ids that are not drawables.
     */
    public fun smallIconRes(@DrawableRes value: Int?): NotificationUiBuilder = apply { smallIconRes = value }
    public fun showOpenSettingsButton(value: Boolean?): NotificationUiBuilder = apply { showOpenSettingsButton = value }
}
