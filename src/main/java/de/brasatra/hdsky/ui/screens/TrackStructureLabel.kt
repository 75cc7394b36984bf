/*
 * Builds a pipe-separated key from a track format's id, MIME, language, label and codecs.
 */
package de.brasatra.hdsky.ui.screens

internal val TrackStructureLabel: (Media3TrackOption) -> CharSequence = { option ->
    "${option.format.id}|${option.format.sampleMimeType}|${option.format.language}|${option.format.label}|${option.format.codecs}"
}
