/*
 * Maps a string map entry to its key prefixed with "attribute:".
 */
package de.brasatra.hdsky.ui.screens

private val AttributeLabel = { entry: Map.Entry<String, String> ->
    "attribute:${entry.key}"
}
