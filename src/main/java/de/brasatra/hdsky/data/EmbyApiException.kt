package de.brasatra.hdsky.data

/**
 * A failed Emby call; statusCode is the HTTP status, 0 when the failure did not come from a response.
 */
class EmbyApiException(
    override val message: String,
    val statusCode: Int = 0,
) : Exception(message)
