/*
 * Stores player settings in SharedPreferences and reads them back into EmbyPlayerPreferences. Each
 * value is clamped to a fixed range or replaced by a default, so out-of-range entries never reach
 * the model. load and persist match key for key. persist normalizes scale, HDR gain, cache size
 * and rate before writing with apply, while load also clamps margin and both delays. Subtitle
 * scale lives under a newer key; when only the older key exists, its value is converted on every
 * read until persist writes the newer one.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.media.normalizePlaybackCacheSizeMb
import de.brasatra.hdsky.model.EmbyPlayerPreferences

class EmbyPlayerPreferencesStore(private val preferences: SharedPreferences) {
  fun load(): EmbyPlayerPreferences = EmbyPlayerPreferences(
    selectionMode = preferences.getString("player_selection_mode", "auto").takeIf { it in setOf("auto", "original", "data-saver") } ?: "auto",
    subtitleScale = loadSubtitleScale(),
    subtitleMargin = preferences.getInt(KEY_SUBTITLE_MARGIN, 0).coerceIn(-100, 300),
    subtitleDelayMs = preferences.getLong(KEY_SUBTITLE_DELAY, 0L).coerceIn(-10_000L, 10_000L),
    subtitleBackground = preferences.getBoolean(KEY_SUBTITLE_BACKGROUND, false),
    hdrSubtitleAutomatic = preferences.getBoolean("hdr_subtitle_automatic", true),
    hdrSubtitleGain = preferences.getFloat("hdr_subtitle_gain", 1.5f).let { if (it.isFinite()) it.coerceIn(1f, 3f) else 1.5f },
    audioDelayMs = preferences.getLong(KEY_AUDIO_DELAY, 0L).coerceIn(-5_000L, 5_000L),
    autoNextEpisode = preferences.getBoolean(KEY_AUTO_NEXT, true),
    autoSkipIntro = preferences.getBoolean(KEY_AUTO_SKIP_INTRO, false),
    matchContentFrameRate = preferences.getBoolean(KEY_MATCH_FRAME_RATE, true),
    playbackCacheEnabled = preferences.getBoolean(KEY_PLAYBACK_CACHE_ENABLED, true),
    playbackCacheSizeMb = normalizePlaybackCacheSizeMb(preferences.getInt(KEY_PLAYBACK_CACHE_SIZE_MB, 1024)),
    playbackRate = normalizePlaybackRate(preferences.getFloat(KEY_PLAYBACK_RATE, 1f)),
  )

  fun persist(value: EmbyPlayerPreferences) = preferences.edit()
    .putString("player_selection_mode", value.selectionMode)
    .putInt(KEY_SUBTITLE_SCALE, normalizeSubtitleScale(value.subtitleScale))
    .putInt(KEY_SUBTITLE_MARGIN, value.subtitleMargin)
    .putLong(KEY_SUBTITLE_DELAY, value.subtitleDelayMs)
    .putBoolean(KEY_SUBTITLE_BACKGROUND, value.subtitleBackground)
    .putBoolean("hdr_subtitle_automatic", value.hdrSubtitleAutomatic)
    .putFloat("hdr_subtitle_gain", if (value.hdrSubtitleGain.isFinite()) value.hdrSubtitleGain.coerceIn(1f, 3f) else 1.5f)
    .putLong(KEY_AUDIO_DELAY, value.audioDelayMs)
    .putBoolean(KEY_AUTO_NEXT, value.autoNextEpisode)
    .putBoolean(KEY_AUTO_SKIP_INTRO, value.autoSkipIntro)
    .putBoolean(KEY_MATCH_FRAME_RATE, value.matchContentFrameRate)
    .putBoolean(KEY_PLAYBACK_CACHE_ENABLED, value.playbackCacheEnabled)
    .putInt(KEY_PLAYBACK_CACHE_SIZE_MB, normalizePlaybackCacheSizeMb(value.playbackCacheSizeMb))
    .putFloat(KEY_PLAYBACK_RATE, normalizePlaybackRate(value.playbackRate))
    .apply()

  private fun loadSubtitleScale(): Int = normalizeSubtitleScale(
    if (preferences.contains(KEY_SUBTITLE_SCALE)) {
      preferences.getInt(KEY_SUBTITLE_SCALE, DEFAULT_SUBTITLE_SCALE)
    } else {
      // Example: a legacy 160 becomes 44 after scaling by 0.28 and then snaps to 45. With neither
      // key set, the default 30 passes through unchanged.
      migrateLegacySubtitleScale(preferences.getInt(LEGACY_KEY_SUBTITLE_SCALE, DEFAULT_SUBTITLE_SCALE))
    },
  )

  private companion object {
    const val KEY_SUBTITLE_SCALE = "player_subtitle_scale_v2"
    const val KEY_SUBTITLE_MARGIN = "player_subtitle_margin"
    const val KEY_SUBTITLE_DELAY = "player_subtitle_delay"
    const val KEY_SUBTITLE_BACKGROUND = "player_subtitle_background"
    const val LEGACY_KEY_SUBTITLE_SCALE = "player_subtitle_scale"
    const val KEY_AUDIO_DELAY = "player_audio_delay"
    const val KEY_AUTO_NEXT = "player_auto_next"
    const val KEY_AUTO_SKIP_INTRO = "player_auto_skip_intro"
    const val KEY_MATCH_FRAME_RATE = "player_match_frame_rate"
    const val KEY_PLAYBACK_CACHE_ENABLED = "player_playback_cache_enabled"
    const val KEY_PLAYBACK_CACHE_SIZE_MB = "player_playback_cache_size_mb"
    const val KEY_PLAYBACK_RATE = "player_playback_rate"
    const val DEFAULT_SUBTITLE_SCALE = 30
  }
}

// Rounds to the nearest step inside the allowed range.
fun normalizeSubtitleScale(value: Int): Int {
  val bounded = value.coerceIn(SUBTITLE_SCALE_MIN, SUBTITLE_SCALE_MAX)
  // Adding half a step before integer division rounds halves up. Input 42 gives (12+2)/5=2, so 40,
  // while 43 gives 15/5=3, so 45.
  return (SUBTITLE_SCALE_MIN + ((bounded - SUBTITLE_SCALE_MIN + SUBTITLE_SCALE_STEP / 2) / SUBTITLE_SCALE_STEP) * SUBTITLE_SCALE_STEP)
    .coerceIn(SUBTITLE_SCALE_MIN, SUBTITLE_SCALE_MAX)
}

/**
 * Non-finite rates become 1x, and all others are clamped to 0.5..2.
 */
fun normalizePlaybackRate(value: Float): Float = if (value.isFinite()) value.coerceIn(0.5f, 2f) else 1f

// Values in the legacy 70..160 range are rescaled before normalizing.
fun migrateLegacySubtitleScale(value: Int): Int =
  if (value in 70..160) normalizeSubtitleScale((value * 0.28f).toInt()) else normalizeSubtitleScale(value)

const val SUBTITLE_SCALE_MIN = 30
const val SUBTITLE_SCALE_MAX = 75
const val SUBTITLE_SCALE_STEP = 5
/**
 * (75-30)/5-1 = 8, the number of grid values strictly between the ends of the ten values 30..75.
 */
const val SUBTITLE_SCALE_SLIDER_STEPS = ((SUBTITLE_SCALE_MAX - SUBTITLE_SCALE_MIN) / SUBTITLE_SCALE_STEP) - 1
