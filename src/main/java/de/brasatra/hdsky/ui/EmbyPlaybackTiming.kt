/*
 * Declares internal millisecond intervals, thresholds and delays for playback timing, plus a
 * maximum history entry count.
 */
package de.brasatra.hdsky.ui

internal const val LOCAL_PROGRESS_INTERVAL_MS = 5_000L

internal const val SERVER_REPORT_INTERVAL_MS = 10_000L

internal const val END_THRESHOLD_MS = 45_000L

internal const val NATURAL_END_TOLERANCE_MS = 1_000L

internal const val NEXT_EPISODE_PRELOAD_DELAY_MS = 1_500L

internal const val RECOVERY_RETRY_DELAY_MS = 500L

internal const val HISTORY_WRITE_INTERVAL_MS = 5_000L

internal const val MAX_HISTORY_SIZE = 30
