/*
 * Builds an intent key from the work id, or the item id if that is blank, plus the kind flag.
 */
@file:JvmName("EmbyPersonalIntentStoreKt")

package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

fun personalIntentKey(item: EmbyMediaItem, favorite: Boolean): String {
    var base = item.directoryWorkID.ifBlank { item.id }
    if (!favorite && item.type.equals("Episode", true)) {
        // For example, work W, season 1, episode 3 gives "W:s1:e3|false". Missing numbers fall
        // back to the item id.
        base = if (item.parentIndexNumber >= 0 && item.indexNumber > 0) "$base:s${item.parentIndexNumber}:e${item.indexNumber}" else item.id
    }
    return "$base|$favorite"
}
