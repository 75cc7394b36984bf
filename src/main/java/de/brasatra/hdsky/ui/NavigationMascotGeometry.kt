/*
 * Turns chat and game counts into a mascot mood from 0 to 1, with null or negative counts giving a
 * neutral 0.5, and turns mood and openness into mouth curve points.
 */
package de.brasatra.hdsky.ui

fun mascotHappiness(chat: Int?, game: Int?): Float {
    if (chat == null || game == null || chat < 0 || game < 0) return 0.5f
    // For example, chat 2 and game 1 give workload 0.5, so happiness is 0.5.
    val workload = ((chat.toDouble() + game) / 6.0).coerceIn(0.0, 1.0)
    return (1.0 - workload).toFloat()
}

fun mascotMouth(happiness: Float, openness: Float): MascotMouthGeometry {
    val mood = happiness.coerceIn(0f, 1f)
    val open = openness.coerceIn(0f, 1f)
    val centerY = 44f + mood * 14f
    return MascotMouthGeometry(
        left = 29f - open,
        right = 47f + open,
        upperControlY = centerY,
        lowerControlY = open * 20f + centerY,
    )
}
