/*
 * Holds an integer code together with a text body.
 */
package de.brasatra.hdsky.data

data class EmbyHttpBody(
    val code: Int,
    val text: String
)
