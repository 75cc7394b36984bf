package de.brasatra.hdsky.data.external

/** One playable version (media source) of a title on an external server, with its measured speed. */
data class ServerFormat(
    val id: String,
    val label: String,
    val bytesPerSecond: Long? = null,
) {
    fun publicLabel(): String = label
}
