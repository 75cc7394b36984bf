/*
 * Stores a composable lambda drawing a movie icon tinted HDSkyCyan.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyCyan

/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val hdSkyMediaRoomMovieIcon: @Composable () -> Unit = {
                    Icon(Icons.Filled.Movie, contentDescription = null, tint = HDSkyCyan)
                }
