package com.ixveza.android.adbeesh.notifications

/**
 * DSL marker for notification UI builders.
 */
@DslMarker
public annotation class AdbeeshNotificationDsl
