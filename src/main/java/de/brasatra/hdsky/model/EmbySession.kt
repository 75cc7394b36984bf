/*
 * Immutable session record; all five fields are required, with no defaults.
 */
package de.brasatra.hdsky.model

data class EmbySession(
    val serverUrl: String,
    val accessToken: String,
    val userId: String,
    val userName: String,
    val deviceId: String,
)
