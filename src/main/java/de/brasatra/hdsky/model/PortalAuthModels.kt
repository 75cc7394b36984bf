package de.brasatra.hdsky.model

/** Answer of auth/start: whose HDSky inbox got the code and how long it stays valid (seconds). */
data class AuthStartResult(val displayName: String, val expiresIn: Int)

/** A pending Telegram login: the challenge polled with tg/status and the deep link that opens Telegram. */
data class TelegramChallenge(val challenge: String, val deepLink: String, val expiresIn: Int)

/** status: pending, confirmed (with profile), expired or rejected. */
data class TelegramStatus(val status: String, val profile: PortalProfile?, val error: String)

/** A wallet change the server made, with the new profile and its message. */
data class MutationResult(val profile: PortalProfile?, val message: String)

/** Where a notification asked the app to go, consumed by the screen that handles it. */
sealed class NotificationRoute {
    data class Game(val kind: GameKind, val roundId: Long) : NotificationRoute()
}
