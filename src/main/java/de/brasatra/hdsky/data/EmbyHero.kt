/*
 * Holds a hero item with its decoded bitmap and backing file.
 */
package de.brasatra.hdsky.data

import android.graphics.Bitmap
import de.brasatra.hdsky.model.EmbyMediaItem
import java.io.File

data class EmbyHero(
    val item: EmbyMediaItem,
    val bitmap: Bitmap,
    val file: File
)
