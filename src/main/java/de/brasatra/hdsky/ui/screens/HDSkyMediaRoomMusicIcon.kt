/*
 * Stores a composable lambda drawing a music library icon, with the same HDSkyCyan tint and null
 * description as the movie icon.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan

/**
 * Taking no receiver, it fits any plain composable slot, not only row scopes.
 */
internal val hdSkyMediaRoomMusicIcon: @Composable () -> Unit = {
                    Icon(Icons.Filled.LibraryMusic, contentDescription = null, tint = HDSkyCyan)
                }
