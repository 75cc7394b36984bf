package de.brasatra.hdsky.ui.screens

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState

/** Re-reads [isReducedMotion] whenever the observed setting changes. */
internal class ReducedMotionObserver(
    private val resolver: ContentResolver,
    private val disabled: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    /**
     * selfChange is ignored; every notification re-reads the setting rather than trusting what
     * changed.
     */
    override fun onChange(selfChange: Boolean) {
        disabled.value = isReducedMotion(resolver)
    }
}

/** An animator duration scale of 0 means the system's "remove animations" is on; unset counts as 1. */
internal fun isReducedMotion(resolver: ContentResolver): Boolean =
    android.provider.Settings.Global.getFloat(resolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
