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
