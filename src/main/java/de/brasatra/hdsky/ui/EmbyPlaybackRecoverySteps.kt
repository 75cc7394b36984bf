package de.brasatra.hdsky.ui

/** One step of playback recovery; step is the recoveryStep passed to EmbyPlaybackApi.prepare. */
internal data class PlaybackRecoveryStep(val step: Int, val label: String)

/**
 * After a failure at [currentStep]: first the direct play link is fetched again, then direct
 * streaming is used (PlaybackInfo without direct play). Null when every step was tried.
 */
internal fun nextPlaybackRecovery(currentStep: Int): PlaybackRecoveryStep? = when {
    currentStep <= 0 -> PlaybackRecoveryStep(1, "重新获取原画直连")
    currentStep == 1 -> PlaybackRecoveryStep(2, "切换直接串流")
    else -> null
}
