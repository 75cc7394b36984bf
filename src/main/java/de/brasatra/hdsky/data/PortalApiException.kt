/*
 * Carries an API failure's status code, an optional error code and a retry delay in milliseconds.
 */
package de.brasatra.hdsky.data

class PortalApiException(
    override val message: String,
    val statusCode: Int,
    val code: String = "",
    val retryAfterMs: Long = 0L,
) : Exception(message)
