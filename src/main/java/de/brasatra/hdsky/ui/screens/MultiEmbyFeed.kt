package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalTitle
import de.brasatra.hdsky.data.external.FeedItem
import de.brasatra.hdsky.data.external.FeedResumeCard
import de.brasatra.hdsky.data.external.FeedUpdate
import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Das zusammengesetzte Datenbild über alle eingebundenen Server: Reihen, Weiterschauen,
 * Merkliste, Updates, Gefolgtes, dazu der native Resume-Sprung, die Suche und die Server.
 */
data class MultiEmbyFeed(
    /** Die Reihen samt Öffnen-Callback. */
    val shelves: ExternalShelves,
    /** Weiterschauen-Karten. */
    val resume: List<FeedResumeCard>,
    /** Merkliste (Server + [EmbyMediaItem]) über alle Quellen. */
    val favorites: List<FeedItem>,
    /** Updates der Server. */
    val updates: List<FeedUpdate>,
    /** „Folgst du“-Einträge. */
    val following: List<FeedUpdate>,
    /** Nativer Resume-Sprung für den eingebauten Server. */
    val nativeResume: (EmbyMediaItem, Boolean) -> Unit,
    /** Suche: Server + Anfrage → Treffer. */
    val search: suspend (ExternalEmbyAccount, String) -> List<FeedItem>,
    /** Die Server, die für die Suche zur Verfügung stehen. */
    val accounts: List<ExternalEmbyAccount>,
) {
    /**
     * Öffnet einen Eintrag:
     *  - Karte des eingebauten Servers mit [play] → lokaler Player über [nativeResume],
     *  - alles andere → Media-Page über [ExternalShelves.onOpen]; das Item wird nur bei [play] mitgegeben.
     */
    fun open(source: FeedItem, play: Boolean, resume: Boolean = true) {
        // The id must match exactly. Opening a built-in card without play still goes to the media
        // page, like any other server.
        if (play && source.server.id == "hdsky-built-in") {
            nativeResume(source.item, resume)
            // Returning here means no media page is opened for this card, so shelves.onOpen never
            // runs for it.
            return
        }
        val title: ExternalTitle = source.work.externalTitle()
        // The resume flag is passed on even when play is false and the item is left out.
        shelves.onOpen(
            ExternalMediaPageTarget(
                server = source.server,
                item = title,
                play = if (play) source.item else null,
                resume = resume,
            )
        )
    }
}
