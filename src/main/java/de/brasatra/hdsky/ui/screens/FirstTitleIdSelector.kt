package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalTitle

import kotlin.jvm.functions.Function1

// Keys a group of titles by the id of its first entry.
internal object FirstTitleIdSelector : Function1<List<ExternalTitle>, Any?> {
    /**
     * The group must be non-empty, because first() throws on an empty list.
     */
    override fun invoke(data: List<ExternalTitle>): Any? {
        return data.first().id
    }
}
