/*
 * Holds a player's subtitle, audio-delay, frame-rate, cache and playback-rate settings as one
 * immutable value. Every field is a val with a default, so the no-argument constructor already
 * gives a complete set, and callers change settings by making new instances.
 */
package de.brasatra.hdsky.model

/**
 * As a data class it gets value equality and copy. Changing one setting, for example
 * copy(playbackRate = 1.5f), keeps every other field as it was, such as the 1024 MB cache size.
 */
data class EmbyPlayerPreferences(
    val subtitleScale: Int = 30,
    val subtitleMargin: Int = 0,
    val subtitleDelayMs: Long = 0L,
    val subtitleBackground: Boolean = false,
    val hdrSubtitleAutomatic: Boolean = true,
    val hdrSubtitleGain: Float = 1.5f,
    val audioDelayMs: Long = 0L,
    val autoNextEpisode: Boolean = true,
    val autoSkipIntro: Boolean = false,
    val matchContentFrameRate: Boolean = true,
    val playbackCacheEnabled: Boolean = true,
    val playbackCacheSizeMb: Int = 1024,
    val playbackRate: Float = 1.0f,
    val selectionMode: String = "auto",
    // Set only by the PlayerSettingsDraft* setters of the older settings panel.
    val automaticResume: Boolean = true,
    val subsOverlappingStyle: Boolean = false,
    val subsBackgroundVisibility: Boolean = false,
    val subsBackgroundColorSameAsText: Boolean = false,
    val subsForceOverride: Boolean = false,
    val netScale: Int = 100,
    val liveCachingSeconds: Long = 0L,
    val subsRelativeColorLightness: Float = 1f,
    val subsRelativeFontSize: Long = 0L,
)
