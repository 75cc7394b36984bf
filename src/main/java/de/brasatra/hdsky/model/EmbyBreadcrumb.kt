/*
 * A path entry holding an Emby item id and its name.
 */
package de.brasatra.hdsky.model

data class EmbyBreadcrumb(
    val id: String,
    val name: String,
)
